/*
 * Uploads log files in three steps: a Retrofit call requests a signed upload target for the file,
 * the file is sent by PUT straight to that URL through the shared OkHttp client, and a second
 * Retrofit call reports the stored path with the public log fields. The client, Retrofit instance
 * and API proxy are built lazily, in that order, on first use. Each upload runs on the IO
 * dispatcher inside viewModelScope, and results appear as toasts or debug logs on the main thread.
 */
package com.zenvetix.android.log.upload

import android.util.Log
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.zenvetix.android.http.log.HttpLogInterceptor
import com.zenvetix.android.log.JTLog
import com.zenvetix.android.log.LogPublicField
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class LogUploadEngine : ViewModel() {
    companion object {
        // 请求成功code
        const val SUCCESS = 1
        // 默认请求超时时间
        const val DEFAULT_TIMEOUT = 20L
    }

    /**
     * Built on first access inside an upload coroutine, so a TLS setup failure rethrown here is
     * caught and reported by launchOnUI.
     */
    private val client by lazy {
        val builder = OkHttpClient.Builder()
        try {
            val sslContext = SSLContext.getInstance("SSL")
            // Uses the platform default trust managers with a null KeyStore, so server
            // certificates are checked against the system trust store; a first entry that is not
            // an X509TrustManager throws ClassCastException.
            val trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }.trustManagers[0] as X509TrustManager
            sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            builder.sslSocketFactory(sslContext.socketFactory, trustManager)
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
        builder.addInterceptor(HttpLogInterceptor(true, "JTLog"))
            .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The base URL is fixed on first use; later changes to JTLog.env or the property do not affect
     * this instance.
     */
    private val retrofit by lazy {
        Retrofit.Builder().baseUrl(
            // env: 0 = test, 1 = UAT, anything else = production; the log.upload.baseUrl property overrides it
            System.getProperty("log.upload.baseUrl") ?: when (JTLog.env) {
                0 -> JTLog.countryHost.testHost
                1 -> JTLog.countryHost.uatHost
                else -> JTLog.countryHost.proHost
            }
        ).addConverterFactory(GsonConverterFactory.create()).client(client).build()
    }

    private val api by lazy { retrofit.create(UploadApi::class.java) }

    /**
     * Read by launchOnUI's error handler instead of being passed in, so when uploads overlap an
     * exception toast follows the most recent upload call's flag.
     */
    private var isShowTips: Boolean = true

    /**
     * The block runs on Dispatchers.IO, and any Throwable it raises is printed and shown rather
     * than propagated.
     */
    private fun launchOnUI(block: suspend CoroutineScope.() -> Unit) = viewModelScope.launch {
        withContext(Dispatchers.IO) {
            try {
                block()
            } catch (e: Throwable) {
                e.printStackTrace()
                showToast(e.message, isShowTips)
            }
        }
    }

    private fun <T> map2RequestBody(any: T): RequestBody =
        Gson().toJson(any).toRequestBody("application/json".toMediaType())

    /**
     * Toasts must be shown on Main; without an application or with tips off, the message only goes
     * to the debug log.
     */
    private suspend fun showToast(message: String?, isShowTips: Boolean) {
        withContext(Dispatchers.Main) {
            val msg = message ?: ""
            if (JTLog.application != null && isShowTips) {
                Toast.makeText(JTLog.application, msg, Toast.LENGTH_SHORT).show()
            } else {
                Log.d("JTLog", msg)
            }
        }
    }

    fun upload(
        file: File,
        logPublicField: LogPublicField,
        isShowTips: Boolean,
        isDecodeLog: Boolean,
        deleteAfterUpload: Boolean = true
    ) {
        this.isShowTips = isShowTips
        launchOnUI {
            val uploadInfoData = mapOf<String, Any>(
                "fileName" to file.name,
                "moduleName" to "collect",
                "projectName" to "yl-platform-system"
            )
            // The body is a one-element JSON array such as
            // [{"fileName":"a.log","moduleName":"collect","projectName":"yl-platform-system"}].
            val signedUrlResult =
                api.getUploadSignedUrl(map2RequestBody(listOf(uploadInfoData)))
            // A null response, a code other than 1 or an empty list all lead to the address
            // failure toast; only the first entry is used.
            if (signedUrlResult?.code == SUCCESS && signedUrlResult.data?.isNotEmpty() == true) {
                // The blocking execute() below is acceptable because this runs on the IO
                // dispatcher; an absent url becomes an empty string, which OkHttp rejects with an
                // exception caught by launchOnUI.
                val uploadInfo = signedUrlResult.data!![0]
                // oss 上传日志文件
                val ossResponse = client.newCall(
                    Request.Builder()
                        .url(uploadInfo.url ?: "")
                        .method("PUT", file.asRequestBody(uploadInfo.contentType?.toMediaTypeOrNull()))
                        .header("Content-Type", uploadInfo.contentType ?: "application/octet-stream")
                        .build()
                ).execute()
                // isSuccessful only reads the status code already received, so it still works
                // after close.
                ossResponse.close()
                if (ossResponse.isSuccessful) {
                    Log.d("JTLog", "日志文件上传成功")
                    // 传给 elk
                    val elkResponse = api.logToElk(
                        map2RequestBody(
                            mapOf<String, Any>(
                                "commonParam" to logPublicField.toJson(),
                                "filePaths" to listOf(uploadInfo.path),
                                "parseLogFileSwitch" to isDecodeLog,
                                "extraParam" to JTLog.extra
                            )
                        )
                    )
                    Log.d("JTLog", "日志文件信息提交到elk成功")
                    if (elkResponse?.code == SUCCESS) {
                        // The local file is removed only after the report returns SUCCESS, so any
                        // failed step leaves it in place.
                        if (deleteAfterUpload) file.delete()
                        showToast("${file.name} 日志文件信息提交到elk成功", isShowTips)
                    } else {
                        showToast("${file.name} 日志文件信息提交到elk失败", isShowTips)
                    }
                } else {
                    showToast("${file.name} 日志文件上传oss失败", isShowTips)
                }
            } else {
                showToast("${file.name} 日志文件获取上传地址失败", isShowTips)
            }
        }
    }

    /**
     * Starts one coroutine per file, so uploads run concurrently and each file is deleted after
     * its own success.
     */
    fun upload(
        files: List<File>,
        logPublicField: LogPublicField,
        isShowTips: Boolean,
        isDecodeLog: Boolean
    ) = files.forEach { this.upload(it, logPublicField, isShowTips, isDecodeLog) }
}
