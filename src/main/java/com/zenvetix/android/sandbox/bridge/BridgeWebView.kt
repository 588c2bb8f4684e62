/*
 * Page calls reach JsBridge.call on a WebView background thread, are dispatched by reflection onto
 * jtBridgeHandler, and are answered through a per-call CompletionHandler on the main thread.
 * callHandler and hasJavascriptMethod need the window functions that BRIDGE_JS defines, so
 * webViewLoadLocalJs must run on the current page first. It must also run on the main thread,
 * since it is the only caller here that does not go through runOnMain.
 */
package com.zenvetix.android.sandbox.bridge

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

/**
 * 带 js 桥的 WebView。
 * 页面调用 native：_jtbridge.call(方法名, '{"data":参数,"callback":"回调函数名"}')，方法落在 [jtBridgeHandler]
 * 上同名的 @JavascriptInterface 方法，结果经 evaluateJavascript 调用 window.回调函数名(结果)。
 * native 调用页面：[callHandler] / [hasJavascriptMethod] 经 evaluateJavascript 调用页面注册的方法，
 * 取其返回值。页面一侧由 [webViewLoadLocalJs] 注入的 window.jtBridge（call / register）提供。
 */
@SuppressLint("JavascriptInterface", "AddJavascriptInterface")
open class BridgeWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {

    internal val jtBridgeHandler = JtBridgeHandler(this)
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        addJavascriptInterface(JsBridge(), BRIDGE_NAME)
        // initSetting is open and called from init, so an override runs before the subclass's own
        // properties are set. An override that skips super leaves JavaScript off.
        initSetting()
    }

    open fun initSetting() {
        settings.javaScriptEnabled = true
    }

    /**
     * 调用页面用 jtBridge.register 注册的方法，[handler] 收到其返回值（字符串原样，其他为 JSON）
     */
    fun callHandler(method: String, args: Array<out Any?>, handler: ((String) -> Unit)? = null) {
        // E.g. method sum with args [1, "a"] gives window._jtbridgeHandle("sum",[1,"a"]), and the
        // page applies the array as the registered function's parameters.
        val script = "window._jtbridgeHandle(${JSONObject.quote(method)},${JSONArray(args)})"
        runOnMain {
            evaluateJavascript(script) { value -> handler?.invoke(decode(value)) }
        }
    }

    fun hasJavascriptMethod(method: String, handler: (Boolean) -> Unit) {
        runOnMain {
            evaluateJavascript("window._jtbridgeHas(${JSONObject.quote(method)})") { handler(it == "true") }
        }
    }

    /**
     * 注入页面一侧的桥，页面加载完成后调用
     */
    fun webViewLoadLocalJs(): Boolean {
        evaluateJavascript(BRIDGE_JS, null)
        return true
    }

    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /**
     * Wrapping in brackets lets JSONArray parse any JSON value: the quoted text "hi" becomes hi
     * and 42 stays 42. Text that does not parse passes through unchanged, and a null value becomes
     * null.
     */
    private fun decode(value: String?): String =
        value?.let { runCatching { JSONArray("[$it]").get(0).toString() }.getOrDefault(it) } ?: "null"

    inner class JsBridge {
        @JavascriptInterface
        fun call(method: String, args: String?): String {
            val json = if (args.isNullOrEmpty()) JSONObject() else JSONObject(args)
            val callback = json.optString("callback")
            // Reflection returns methods in no fixed order, so among same-named annotated
            // two-parameter overloads any one may be picked.
            val target = jtBridgeHandler.javaClass.methods.firstOrNull {
                it.name == method && it.parameterTypes.size == 2 && it.isAnnotationPresent(JavascriptInterface::class.java)
            } ?: return "{\"code\":-1,\"message\":\"native not find method $method\"}"
            val handler = object : CompletionHandler<Any> {
                override fun complete(retValue: Any?) {
                    if (callback.isEmpty()) return
                    // Strings become JS string literals; other values are inserted by toString,
                    // and null as null. E.g. complete("ok") runs window._jtcb0("ok").
                    val value = if (retValue is String) JSONObject.quote(retValue) else retValue.toString()
                    runOnMain { evaluateJavascript("window.$callback($value)", null) }
                }

                override fun complete() = complete(null)

                // Progress is delivered like a result, but the page callback deletes itself on its
                // first call, so anything sent after the first reply finds no function.
                override fun setProgressData(value: Any?) = complete(value)
            }
            target.invoke(jtBridgeHandler, json.opt("data"), handler)
            return ""
        }
    }

    companion object {
        const val BRIDGE_NAME = "_jtbridge"

        /**
         * Callback names are _jtcb plus a counter from 0, unique per page, so concurrent calls
         * keep separate callbacks. _jtbridgeHandle throws in the page for a name that was never
         * registered.
         */
        private const val BRIDGE_JS = "(function(){if(window.jtBridge)return;var h={},n=0;" +
                "window.jtBridge={call:function(m,d,cb){var c='_jtcb'+(n++);window[c]=function(r){delete window[c];if(cb)cb(r)};" +
                "return _jtbridge.call(m,JSON.stringify({data:d,callback:c}))},register:function(m,f){h[m]=f}};" +
                "window._jtbridgeHas=function(m){return typeof h[m]==='function'};" +
                "window._jtbridgeHandle=function(m,a){return h[m].apply(null,a)}})()"
    }
}
