package com.zenvetix.android.sandbox

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.zenvetix.android.sandbox.db.WebAppDao
import com.zenvetix.android.sandbox.db.WebAppDb
import com.zenvetix.android.sandbox.offline.OfflineEngine
import com.zenvetix.android.sandbox.offline.OfflineHelper
import com.zenvetix.android.sandbox.ui.JtWebActivity
import com.zenvetix.android.sandbox.utils.FileUtils
import com.zenvetix.android.update.TerminalConsoleManager
import java.io.File
import kotlin.concurrent.thread

class JtWebSandboxClient private constructor() {

    /**
     * Holder object: the single instance is created the first time getInstance touches it.
     */
    @SuppressLint("StaticFieldLeak")
    private object InstanceHelper {
        val sSingle = JtWebSandboxClient()
    }

    private val dao: WebAppDao by lazy { WebAppDb.getInstance().webAppDao }
    /**
     * Built on first use from context, so any use before init fails on the uninitialized lateinit.
     */
    private val offlineEngine: OfflineEngine by lazy { OfflineEngine(context) }

    /*配置参数*/
    lateinit var context: Context
        private set
    lateinit var config: SandboxConfig
        private set

    companion object {
        const val TAG = "JtWebSandboxClient"

        @JvmStatic
        fun getInstance(): JtWebSandboxClient {
            return InstanceHelper.sSingle
        }
    }

    fun init(context: Context, config: SandboxConfig) {
        this.context = context
        this.config = config

        // Console setup and the app-list query run only when terminalOptions is non-null; the
        // productCode read below resolves against the options bean, not the console manager.
        config.terminalOptions?.apply {
            TerminalConsoleManager.getInstance().apply {
                setDebug(this@JtWebSandboxClient.config.isDebug)
                setCurrentEnv(config.envMode)
                init(context, config.terminalOptions)
            }
            offlineEngine.queryAppList(this.productCode)
        }
    }

    /**
     * Does nothing when terminalOptions or its productCode is null.
     */
    fun syncOfflineAppData() {
        config.terminalOptions?.productCode?.let { offlineEngine.queryAppList(it) }
    }

    fun clean() {
        // Runs on a new thread, so the call returns before the tables and files are gone; failures
        // are only logged.
        thread {
            try {
                WebAppDb.getInstance().clearAllTables()
                FileUtils.deleteDir(File(context.filesDir, OfflineHelper.OFFLINE_WEB_FOLDER_NAME))
            } catch (e: Throwable) {
                e.printStackTrace()
                Log.d(TAG, "clean error: ${e.message}")
            }
        }
    }

    /**
     * requestCode is passed through unchanged to the activity launch.
     */
    fun open(context: Context, url: String, appId: String? = null, requestCode: Int? = null) {
        val h5Url = handleUrl(context, url, appId)
        JtWebActivity.start(context, h5Url, requestCode)
    }

    /**
     * An explicit appId takes precedence over the offlineAppId query parameter; the input url is
     * returned unchanged unless a local index.html is found.
     */
    fun handleUrl(context: Context, url: String, appId: String? = null): String {
        var h5Url = url
        val uri = Uri.parse(url)
        var offlineAppId = appId
        if (offlineAppId.isNullOrEmpty()) {
            offlineAppId = uri.getQueryParameter("offlineAppId")
        }
        Log.d(TAG, "url is $url , app id is $offlineAppId")
        if (!offlineAppId.isNullOrEmpty()) {
            val appInfo = dao.queryByKey(offlineAppId)
            Log.d(TAG, "appInfo: $appInfo")
            if (appInfo != null) {
                Log.d(TAG, "config isOnline: ${config.isOnline}")
                // A null config.isOnline counts as offline here, because only true selects online
                // mode.
                if (appInfo.online || config.isOnline == true) {
                    // 在线模式
                } else {
                    // 离线模式
                    if (appInfo.hasNewVersion()) {
                        Log.d(TAG, "has new version: ${appInfo.version}")
                        // This call still returns the remote URL; the download only prepares a
                        // later call.
                        offlineEngine.download(appInfo)
                    } else {
                        val curDir = OfflineHelper.getCurFile(context, offlineAppId)
                        val newDir = OfflineHelper.getNewFile(context, offlineAppId)
                        // 如果new目录存在，则直接切换
                        if (newDir.exists()) {
                            FileUtils.deleteDir(curDir)
                            FileUtils.rename(newDir, OfflineHelper.OFFLINE_PATH_CUR)
                        }
                        // "/shop", "/shop/" and "/shop/index.html" all give <cur>/shop/index.html.
                        val path = uri.path.orEmpty().removeSuffix("index.html").removeSuffix(File.separator) + File.separator
                        // With a null uri.path the path becomes "/", giving <cur>/index.html.
                        val h5IndexHtml = File("${curDir.absolutePath}${path}index.html")
                        Log.d(TAG, "h5IndexHtml is ${h5IndexHtml.absolutePath}")
                        if (h5IndexHtml.exists()) {
                            h5Url = "file://${h5IndexHtml.absolutePath}"
                            Log.d(TAG, "h5IndexHtml exists ,h5Url is $h5Url")
                            // The original fragment and query are carried onto the file URL.
                            if (uri.fragment.isNullOrEmpty().not()) {
                                h5Url = "$h5Url#${uri.fragment}"
                            }
                            if (uri.query.isNullOrEmpty().not()) {
                                h5Url = "$h5Url?${uri.query}"
                            }
                            Log.d(
                                TAG,
                                "test config isDebug: ${config.isDebug}" + " enable: ${appInfo.testInfo?.enable}" + " url: ${appInfo.testInfo?.url}"
                            )
                            // In debug builds with test info enabled, a download starts even
                            // though the local file is served.
                            if (config.isDebug && appInfo.testInfo?.enable == true) {
                                offlineEngine.download(appInfo)
                            }
                        } else {
                            // 走在线模式
                            Log.d(TAG, "h5IndexHtml file not found ")
                            // No local entry page, so the remote URL is kept and a bundle download
                            // is started.
                            offlineEngine.download(appInfo)
                        }
                    }
                }
            } else {
                Log.d(TAG, "appInfo not found")
            }
        }
        // The label is chosen by comparing the result with the input, so "offline" appears only
        // when a file URL was built.
        val text = if (h5Url == url) "在线模式 URL：$h5Url" else "离线模式 URL：$h5Url"
        if (config.isDebug) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        } else {
            Log.d(TAG, text)
        }
        return h5Url
    }

}
