/*
 * Downloads a new APK in the background, only while on Wi-Fi. doWork is the entry point: it checks
 * the inputs, picks the target file, and skips the download when the download database records
 * that file as complete. Otherwise downLoad starts a DownloadManager task with this object as
 * listener and registers a network callback, which resumes the task on validated Wi-Fi and cancels
 * it on other networks. complete clears the task state and removes the callback.
 */
package com.zenvetix.android.update.update

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import androidx.core.net.toUri
import com.zenvetix.android.download.DownloadListener
import com.zenvetix.android.download.DownloadManager
import com.zenvetix.android.download.db.DbHolder
import com.zenvetix.android.update.bean.VersionBean
import com.zenvetix.android.update.utils.DownLoadFileUtil
import java.io.File

/**
 * 这里用于处理静默更新的逻辑判断与处理的实现
 */
class DownloadSilentManager(
    private val appContext: Context,
    private val apkFilePath: String, val data: VersionBean

) : DownloadListener {
    private val tag = "DownloadService"

    /**
     * Non-null from the start of a download until complete(); resume() acts only while it is set.
     */
    private var mTaskId: String? = null
    private var filePath: String? = null
    private var downLoadUrl: String? = null
    private var netWorkListener: NetWorkStatus? = null
    /**
     * Guards unregisterNetWork so the callback is removed at most once per registration.
     */
    private var netWorkRegister = false

    private fun downLoad(url: String?, file: File) {
        url ?: return
        if (DownLoadFileUtil.isWifiConnected(appContext) && url.isNotBlank()) {
            val parseUrl = url.toUri()
            //必须连接WiFi,且下载地址是apk,才会继续执行
            if (parseUrl.path == null || parseUrl.path!!.endsWith(".apk")) {
                downLoadUrl = url
                filePath = file.absolutePath
                // Same key as the database lookup in doWork: the digest of the URL followed by the
                // file path.
                mTaskId = DownloadManager.digest(downLoadUrl + filePath)
                DownloadManager.getInstance().download(appContext, url, file.absolutePath, this)

                // 注册Network Callback
                val networkRequest = NetworkRequest.Builder().build()
                val connectivityManager =
                    appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                // Drops any earlier callback first, so repeated calls never leave two callbacks
                // registered.
                unregisterNetWork()
                netWorkListener = NetWorkStatus()
                connectivityManager?.registerNetworkCallback(
                    networkRequest,
                    netWorkListener!!
                )
                netWorkRegister = true
            }
        }
    }

    private fun unregisterNetWork() {
        if (!netWorkRegister) return
        netWorkRegister = false
        val connectivityManager =
            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        netWorkListener?.run {
            connectivityManager?.unregisterNetworkCallback(this)
        }

        netWorkListener = null
    }

    override fun complete() {
        // With mTaskId cleared, later network changes no longer restart the download.
        mTaskId = null
        downLoadUrl = null
        filePath = null
        unregisterNetWork()
        Log.d(tag, "下载完成")
    }

    fun doWork() {
        val downloadUrl = data.downloadLink
        val versionCode = data.versionCode
        // All three inputs are needed to name the file and start the download; if any is blank
        // nothing happens.
        if (apkFilePath.isBlank() || downloadUrl.isNullOrBlank() || versionCode.isNullOrBlank()) {
            return
        }
        val file = DownLoadFileUtil.getSilentFile(
            appContext,
            apkFilePath,
            versionCode
        )

        //检测本地下载数据库是否存在该文件，如果存在就直接跳过更新
        if (file.exists()) {
            val dbHolder = DbHolder(appContext)
            val fileInfo = dbHolder.getFileInfo(DownloadManager.digest(downloadUrl + file.absolutePath))
            if (fileInfo != null) {
                // The record counts as complete when the downloaded byte count equals the file
                // size.
                if (fileInfo.downloadLocation == fileInfo.size) {
                    Log.d(tag, "本地已存在该文件，当前认定${versionCode}已经静默下载完成")
                    unregisterNetWork()
                    return
                }
            }
        }
        downLoad(downloadUrl, file)
    }

    override fun onProgress(total: Long, current: Long) {
        if (total > 0) {
            // Example: current 512 of total 2048 gives 25; total 0 is skipped, which avoids
            // dividing by zero.
            val progress = (current * 100 / total).toInt()
            Log.d(tag, "下载中,进度$progress")
        }
    }

    override fun onFail(msg: String?) {
        Log.d(tag, "下载失败:$msg")
    }

    override fun repeat() {
        Log.d(tag, "重复下载")
    }

    /**
     * 恢复下载
     */
    fun resume() {
        if (mTaskId != null) {
            DownloadManager.getInstance().download(appContext, downLoadUrl, filePath, this)
        }
    }


    /**
     * 停止下载
     */
    fun stop() {
        // Leaves mTaskId and the URL set, so a later resume() can restart the same task.
        DownloadManager.getInstance().cancel(downLoadUrl, filePath)
    }


    inner class NetWorkStatus : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            // 判断是否与互联网连接
            val hasNetwork = networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            )
            if (hasNetwork) {
                // Wi-Fi restarts the task, and any other validated network cancels it.
                if (DownLoadFileUtil.isWifiConnected(appContext)) {
                    Log.d(NetWorkStatus::class.java.name, "当前在使用WiFi上网")
                    resume()
                } else {
                    Log.d(NetWorkStatus::class.java.name, "当前在使用其他网络")
                    stop()
                }
            }
        }
    }
}
