/*
 * Sets up a BridgeWebView for sandboxed H5 pages. initSetting configures WebSettings, a
 * WebChromeClient that handles console output, geolocation, progress, 404 titles and image
 * picking, and a JtWebViewClient whose page events show the progress bar, record whether the local
 * JS loaded and start the error flow. Native-to-page calls, in callH5 and in back handling, first
 * check that the page registered the jtNativeCallH5Api handler. hasLoadJs decides whether a back
 * press is offered to the page or handled through WebView history. Page errors are reported to the
 * bridge's H5ErrorChannel, and the bundled error page loads only when that call returns no success
 * code.
 */
package com.zenvetix.android.sandbox.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.Gson
import com.zenvetix.android.sandbox.JtWebSandboxClient
import com.zenvetix.android.sandbox.bridge.BridgeWebView
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseResp
import com.zenvetix.android.sandbox.channel.JsRequest
import com.zenvetix.android.sandbox.ui.JtWebActivity.Companion.JT_NATIVE_CALL_H5_API
import com.zenvetix.android.sandbox.utils.GlideEngine
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import org.json.JSONObject
import java.util.ArrayList

class JtWebView @Throws(PackageManager.NameNotFoundException::class) constructor(
    context: Context,
    attrs: AttributeSet?
) : BridgeWebView(context, attrs) {

    /**
     * External setWebViewClient calls are forwarded into this client instead of replacing it, so
     * its page listener stays attached.
     */
    private var mClient: JtWebViewClient? = null
    private var progressBar: WebProgress? = null
    /**
     * Updated from webViewLoadLocalJs each time a page finishes. It stays false until the first
     * page finishes.
     */
    private var hasLoadJs = false
    /**
     * Appended as text to ERROR_URL, so the error page receives isHomePage=true or
     * isHomePage=false.
     */
    var isHomePage = false


    /**
     * The result is asynchronous. The callback receives either the page's reply or a
     * Gson-serialised BaseResp.fail when the handler is missing.
     */
    fun callH5(data: String, callback: (String) -> Unit) {
        hasJavascriptMethod(JT_NATIVE_CALL_H5_API) {
            Log.i("JtWebSandboxClient", "js has jtNativeCallH5Api method $it")
            if (it) {
                callHandler(JT_NATIVE_CALL_H5_API, arrayOf(data)) {
                    callback(it)
                }
                // Returning here stops the failure response from also being sent after a real
                // call.
                return@hasJavascriptMethod
            }
            callback(Gson().toJson(BaseResp.fail("js do not register jtNativeCallH5Api method")))
        }
    }

    @SuppressLint("JavascriptInterface", "ClickableViewAccessibility", "SetJavaScriptEnabled")
    @Throws(PackageManager.NameNotFoundException::class)
    override fun initSetting() {
        isClickable = true
        setOnTouchListener { _, _ -> false }
        settings.apply {
            allowUniversalAccessFromFileURLs = false
            // This value is overwritten further down by ON_DEMAND, and that later value is the one
            // that stays.
            pluginState = WebSettings.PluginState.ON
            javaScriptEnabled = true
            defaultTextEncodingName = "utf-8"

            // Every load bypasses the cache and fetches from the network.
            cacheMode = WebSettings.LOAD_NO_CACHE
            setSupportZoom(false)
            allowContentAccess = true
            allowFileAccess = true
            builtInZoomControls = false
            //将图片调整到适合WebView大小
            useWideViewPort = true
            //设置可以加载图片，这个默认可以不设置
            loadsImagesAutomatically = true

            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            pluginState = WebSettings.PluginState.ON_DEMAND

            blockNetworkImage = false
            // HTTP subresources on an HTTPS page are blocked.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            //设置是否缩放至屏幕大小
            loadWithOverviewMode = true
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            setSupportMultipleWindows(false)
            // Builds a user agent such as "Jt-android-Web 1.2(Android +33,M)" for versionName 1.2,
            // SDK 33 and model M. getPackageInfo can throw NameNotFoundException, which is why
            // this method and the constructor declare it.
            userAgentString = "Jt-android-Web ${context?.packageManager?.getPackageInfo(context.packageName, 0)?.versionName}(Android +${Build.VERSION.SDK_INT},${Build.MODEL})"
        }


        this.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.d(TAG, consoleMessage?.message() ?: "")
                // Returning true tells WebView the message was handled, so this happens only when
                // the sandbox config has isDebug set.
                return JtWebSandboxClient.getInstance().config.isDebug
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Every origin is granted geolocation, and retain=false means the grant is not
                // remembered.
                callback?.invoke(origin, true, false)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                Log.d(TAG, newProgress.toString())
                progressBar?.setWebProgress(newProgress)
                // The bar hides at 85 rather than 100, so a progress value of 90 already hides it.
                // onPageStarted makes it visible again for the next page.
                if (newProgress >= 85) {
                    progressBar?.visibility = View.GONE
                }
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                // Any title containing "404", such as "404 Not Found", starts the error flow.
                if (title.contains("404")) {
                    loadErrorView()
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Capture-enabled requests open the camera, and all other requests open the image
                // gallery. Returning true means this code takes on answering filePathCallback.
                if (null != fileChooserParams && fileChooserParams.isCaptureEnabled) {
                    PictureSelector.create(context)
                            .openCamera(SelectMimeType.ofImage())
                            .forResult(object : OnResultCallbackListener<LocalMedia> {
                                override fun onCancel() {
                                    filePathCallback?.onReceiveValue(null)
                                }

                                override fun onResult(result: ArrayList<LocalMedia>?) {
                                    if (null != result) {
                                        // Each LocalMedia path is parsed into a Uri, so an empty
                                        // selection yields an empty array.
                                        val uriArray = Array(result.size) { Uri.parse(result[it].path) }
                                        if (null != filePathCallback) {
                                            filePathCallback.onReceiveValue(uriArray)
                                            return
                                        }
                                    }
                                    // This is reached when there is no result or no callback.
                                    // Passing null tells WebView that nothing was chosen.
                                    filePathCallback?.onReceiveValue(null)
                                }

                            })
                    return true
                }
                PictureSelector.create(context)
                        .openGallery(SelectMimeType.ofImage())
                        .setImageEngine(GlideEngine.createGlideEngine())
                        .forResult(object : OnResultCallbackListener<LocalMedia> {
                            override fun onCancel() {
                                filePathCallback?.onReceiveValue(null)
                            }

                            override fun onResult(result: ArrayList<LocalMedia>?) {
                                if (null != result) {
                                    // Same conversion as the camera branch. A cancel or a null
                                    // result answers with null, so the pending chooser request is
                                    // always settled.
                                    val uriArray = Array<Uri>(result.size) { Uri.parse(result[it].path) }
                                    if (null != filePathCallback) {
                                        filePathCallback.onReceiveValue(uriArray)
                                        return
                                    }
                                }
                                filePathCallback?.onReceiveValue(null)
                            }
                        })
                return true
            }


        }
        mClient = JtWebViewClient(object : OnLoadPageListener {
            override fun onPageStarted() {
                progressBar?.visibility = View.VISIBLE
            }

            override fun onPageFinished() {
                // Decides later whether onBack asks the page to handle a back press or uses
                // WebView history.
                hasLoadJs = webViewLoadLocalJs()
            }


            override fun onPageLoadError(code: Int?, description: String?) {
                loadErrorView()
            }
        })
        // super is called directly because this class's override only forwards into mClient.
        super.setWebViewClient(mClient!!)

        // This static setting applies to all WebViews in the process, not only this one.
        setWebContentsDebuggingEnabled(JtWebSandboxClient.getInstance().config.isDebug)

    }


    /**
     * The URL is first rewritten by JtWebSandboxClient.handleUrl, optionally with appId, and then
     * loaded.
     */
    fun load(url: String, appId: String? = null) {
        val realUrl = JtWebSandboxClient.getInstance().handleUrl(context, url, appId)
        Log.i("JtWebSandboxClient", "url is $realUrl")
        loadUrl(realUrl)
    }

    /**
     * The callback receives true when the back press was consumed. Without the local JS, only
     * history is used. With it, the handler check runs asynchronously first.
     */
    fun onBack(callback: (Boolean) -> Unit) {
        Log.i("JtWebSandboxClient", "js has load $hasLoadJs")
        if (!hasLoadJs) {
            val result = if (canGoBack()) {
                goBack()
                true
            } else {
                false
            }
            callback(result)
            return
        }

        hasJavascriptMethod(JT_NATIVE_CALL_H5_API) {
            Log.i("JtWebSandboxClient", "js has jtNativeCallH5Api method $it")
            val result = if (it) {
                // When the handler exists, the back request is sent to the page, no reply is
                // awaited and the press is always reported as consumed.
                callHandler(JT_NATIVE_CALL_H5_API, arrayOf(JsRequest.backChannel()))
                true
            } else {
                if (canGoBack()) {
                    goBack()
                    true
                } else {
                    false
                }

            }
            callback(result)
        }
    }

    fun setProgressBar(progressBar: WebProgress) {
        this.progressBar = progressBar
    }

    override fun setWebViewClient(client: WebViewClient) {
        mClient?.setWebViewClient(client)
    }

    /**
     * Asks the native side through H5ErrorChannel to deal with the error. A null response or one
     * with a non-zero code makes the view load the bundled error page instead.
     */
    private fun loadErrorView() {
        val json = JSONObject()
        json.put("method", "H5ErrorChannel")
        jtBridgeHandler.jtH5CallNativeApi(json, object : CompletionHandler<BaseResp> {
            override fun complete() {

            }

            override fun complete(baseResp: BaseResp?) {
                Log.d(TAG, baseResp.toString())
                if (baseResp == null || baseResp.code != 0) {
                    // For example, with isHomePage true this loads ERROR_URL followed by "true".
                    loadUrl(ERROR_URL + isHomePage)
                    return
                }
            }

            override fun setProgressData(baseResp: BaseResp?) {

            }
        })
    }


    companion object {
        const val TAG = "JtWebView"
        /**
         * The isHomePage value is appended directly after the trailing "=".
         */
        const val ERROR_URL = "file:///android_asset/web_sandbox_error.html?isHomePage="
    }
}
