/*
 * Keeps a local table of offline web apps in step with a server list and installs their packages.
 * queryAppList posts the product code, upserts each returned app into the DAO, stamps every
 * touched row with one shared time, deletes rows that carry an older stamp, and starts download
 * for high-priority rows that have a new version. download fetches the package, checks its MD5,
 * unzips it into a temp folder, renames that folder into a current or new slot, and saves the row
 * with its currentVersion set. Coroutine work goes through launchOnUI, so every failure is logged
 * rather than thrown.
 */
package com.zenvetix.android.sandbox.offline

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson
import com.zenvetix.android.download.DownloadListener
import com.zenvetix.android.download.DownloadManager
import com.zenvetix.android.sandbox.JtWebSandboxClient
import com.zenvetix.android.sandbox.db.TestConfig
import com.zenvetix.android.sandbox.db.WebAppDb
import com.zenvetix.android.sandbox.db.WebAppInfo
import com.zenvetix.android.sandbox.utils.FileUtils
import com.zenvetix.android.update.TerminalConsoleManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import java.io.File
import java.security.MessageDigest
import java.util.SortedMap

private const val TAG = "JtWebSandboxClient"

@SuppressLint("StaticFieldLeak")
class OfflineEngine(val context: Context) : ViewModel() {
    /**
     * Resolved lazily from the database singleton, so the first access happens inside whichever
     * coroutine touches it first.
     */
    private val dao by lazy { WebAppDb.getInstance().webAppDao }

    private fun isOnline(updateBrief: String?): Boolean {
        // toBooleanStrictOrNull accepts only the exact strings "true" and "false", so null, "TRUE"
        // or "1" all give false.
        return updateBrief?.toBooleanStrictOrNull() ?: false
    }

    // Launches from the view model scope and runs the block on the IO dispatcher, logging any failure
    private fun launchOnUI(block: suspend CoroutineScope.() -> Unit): Job {
        // The scope is the view model's, so pending work is cancelled when the view model is
        // cleared; the block itself always runs on the IO dispatcher.
        return viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    block()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(TAG, e.message ?: "")
                }
            }
        }
    }

    fun download(appInfo: WebAppInfo) {
        Log.d(TAG, "download start")
        // Each app has its own folder under the offline root, named by appId, and the archive is
        // saved there.
        val parentFile = File(OfflineHelper.getOfflineFile(context), appInfo.appId)
        if (!parentFile.exists()) {
            parentFile.mkdir()
        }
        val sandbox = JtWebSandboxClient.getInstance()
        // Test settings apply only when the sandbox runs in debug mode; otherwise testConfig is
        // null and the normal URL is used.
        val testConfig: TestConfig? = if (sandbox.config.isDebug) appInfo.testInfo else null
        val downloadUrl = if (testConfig?.enable == true) {
            appInfo.testInfo?.url
        } else {
            appInfo.downloadUrl
        }
        Log.d(TAG, "downloadUrl : $downloadUrl")
        if (downloadUrl.isNullOrEmpty()) {
            return
        }
        val targetFile = if (testConfig?.enable == true) {
            // The elapsed-time part gives each test download its own name; a normal download with
            // version "1.2" and URL ".../app.zip" becomes "1.2_app.zip".
            File(parentFile, "${appInfo.version ?: ""}_${SystemClock.elapsedRealtime()}_${File(downloadUrl).name}")
        } else {
            File(parentFile, "${appInfo.version ?: ""}_${File(downloadUrl).name}")
        }
        Log.d(TAG, "target file : ${targetFile.absolutePath}")
        DownloadManager.getInstance().download(context, downloadUrl, targetFile.absolutePath, object : DownloadListener {
            override fun complete() {
                Log.d(TAG, "download complete")
                launchOnUI {
                    // The MD5 check is skipped for test downloads and whenever the server sent no
                    // hash.
                    val expectedMd5 = if (testConfig?.enable == true) null else appInfo.md5
                    // md5Hex returns lowercase hex, so the comparison ignores case to match hashes
                    // the server sends in uppercase.
                    if (!expectedMd5.isNullOrEmpty() && !md5Hex(targetFile).equals(expectedMd5, ignoreCase = true)) {
                        Log.e(TAG, "${appInfo.appId} md5 mismatch")
                        targetFile.delete()
                        return@launchOnUI
                    }
                    val tempFile = OfflineHelper.getTempFile(context, appInfo.appId)
                    // Leftovers from an earlier unzip are removed so the archive is extracted into
                    // an empty folder.
                    if (tempFile.exists()) {
                        FileUtils.deleteDir(tempFile)
                    }
                    if (tempFile.mkdir()) {
                        FileUtils.unzip(targetFile, tempFile)
                    }
                    val oldFile = OfflineHelper.getCurFile(context, appInfo.appId)
                    // When a current folder already exists, the new files go to the new slot
                    // instead, so the folder in use is not overwritten.
                    FileUtils.rename(
                        tempFile,
                        if (oldFile.exists()) OfflineHelper.OFFLINE_PATH_NEW else OfflineHelper.OFFLINE_PATH_CUR
                    )
                    targetFile.delete()
                    // currentVersion is set only after the files are in place, so the row records
                    // what is actually on disk.
                    appInfo.currentVersion = appInfo.version
                    dao.insert(appInfo)
                }
            }

            override fun onProgress(progress: Long, max: Long) {
            }

            override fun onFail(errorInfo: String?) {
                Log.e(TAG, "${appInfo.appId} $errorInfo")
            }

            override fun repeat() {
            }
        })
    }

    fun queryAppList(productCode: String) {
        launchOnUI {
            Log.d(TAG, "queryAppList start ")
            // A sorted map gives a fixed key order in the JSON body.
            val params = sortedMapOf<String, Any>(
                "productCode" to productCode,
                "systemTypes" to mutableListOf("H5")
            )
            val result = TerminalConsoleManager.getInstance().getTerminalConsoleService().queryAppList(map2RequestBody(params))
            if (!result.isSuccess) {
                Log.d(TAG, "queryAppList fail ")
                return@launchOnUI
            }
            Log.d(TAG, "queryAppList success : ${result.data}")
            val applications = result.data?.applications
            // One timestamp for the whole sync; any row it does not touch keeps an older
            // updateTime and is deleted below.
            val time = System.currentTimeMillis()
            applications?.forEach { app ->
                app.applicationCode?.let { appId ->
                    val existing = dao.queryByKey(appId)
                    val info = existing ?: WebAppInfo(appId)
                    info.appName = app.applicationName
                    info.md5 = app.thirtyTwoMd5
                    info.downloadUrl = app.downloadLink
                    info.version = app.versionCode
                    info.testConfig = app.updatePresentation
                    // A non-numeric strategy code makes toInt throw, which ends the whole sync
                    // through the catch in launchOnUI.
                    info.priority = app.updateStrategy?.let {
                        it.code?.let {
                            it.toInt()
                        }
                    } ?: 0
                    info.updateTime = time
                    info.online = isOnline(app.updateBrief)
                    // For a known app that needs it, currentVersion is cleared, so the row no
                    // longer points at an installed version.
                    if (existing != null && info.isNeedUpdateCurrentVersion()) {
                        info.currentVersion = ""
                    }
                    dao.insert(info)
                }
            }
            val allList = dao.queryAll()
            allList?.forEach {
                if (it.updateTime < time) {
                    dao.delete(it)
                } else {
                    // Only apps at or above PRIORITY_MAX download automatically; the rest are only
                    // stored.
                    if (it.priority >= WebAppInfo.PRIORITY_MAX && it.hasNewVersion()) {
                        download(it)
                    }
                }
            }
        }
    }

    private fun md5Hex(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read != -1) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        // Each byte becomes two lowercase hex digits, so a 16-byte digest gives a 32-character
        // string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun map2RequestBody(map: SortedMap<String, Any>): RequestBody {
        val body = Gson().toJson(map)
        return body.toRequestBody("application/json".toMediaTypeOrNull())
    }
}
