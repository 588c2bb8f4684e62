/*
 * Routes JavaScript calls into native channel handlers by method name, on the main thread: the
 * configured interceptor may claim a call first, then configured APIs, then those found by
 * ServiceLoader.
 */
package com.zenvetix.android.sandbox.bridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import com.zenvetix.android.sandbox.JtWebSandboxClient
import com.zenvetix.android.sandbox.channel.BaseResp
import com.zenvetix.android.sandbox.channel.IChannelApi
import org.json.JSONObject
import java.util.ServiceLoader

/**
 * js和native通讯的桥梁
 */
internal class JtBridgeHandler(private val bridgeWebView: BridgeWebView) {

    private val context = bridgeWebView.context
    private val mainHandler = Handler(Looper.getMainLooper())
    private val apis = mutableMapOf<String, IChannelApi>()

    init {
        // Registers each discovered IChannelApi under its channel() name; a later one with the
        // same name overwrites an earlier one.
        ServiceLoader.load(IChannelApi::class.java)?.toList()?.forEach {
            Log.i("JtBridgeHandler", "注册：${it.channel()}")
            apis[it.channel()] = it
        }
    }

    @JavascriptInterface
    fun jtH5CallNativeApi(request: Any?, handler: CompletionHandler<BaseResp>?) {
        // A null request is answered with a failure at once and nothing is posted.
        if (request == null) {
            handler?.complete(BaseResp.fail("params is error"))
            return
        }
        val json = request as JSONObject
        try {
            val method = json.getString("method")
            val data = if (json.has("data")) json.getJSONObject("data") else null
            // Dispatch is posted to the main thread, so the catch below reports only parse errors;
            // exceptions thrown inside the posted block are not caught here.
            mainHandler.post {
                // The interceptor gets the method as channel, the data object, and the whole
                // request as a string; a true result ends dispatch.
                if (JtWebSandboxClient.getInstance().config.nativeApiInterceptor?.process(
                        context,
                        method,
                        data,
                        json.toString(),
                        handler
                    ) == true
                ) return@post
                // A configured API under the same name takes precedence over a ServiceLoader one.
                val api =
                    JtWebSandboxClient.getInstance().config.nativeApis?.get(method) ?: apis[method]
                if (api != null) {
                    api.execute(bridgeWebView, data, handler)
                } else {
                    Log.i("JtBridgeHandler", "native not find channel")
                    handler?.complete(BaseResp.fail("native not find channel"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handler?.complete(BaseResp.fail(e.message ?: ""))
        }
    }

}
