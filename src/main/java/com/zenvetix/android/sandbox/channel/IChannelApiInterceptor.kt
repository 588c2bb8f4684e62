/*
 * Contract for intercepting H5-to-native calls before normal dispatch; a true result from process
 * means the call is taken and the caller does not look up a channel API.
 */
package com.zenvetix.android.sandbox.channel

import android.content.Context
import com.zenvetix.android.sandbox.bridge.BridgeWebView
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import org.json.JSONObject

/**
 * 拦截器:拦截h5对native的调用
 */
interface IChannelApiInterceptor {

    fun process(
        context: Context,
        channel: String?,
        jsonObject: JSONObject?,
        data: String?,
        handler: CompletionHandler<BaseResp>?,
    ): Boolean


    /**
     * The WebView overload delegates using the WebView's context.
     */
    fun process(
        webView: BridgeWebView,
        channel: String?,
        jsonObject: JSONObject?,
        data: String?,
        handler: CompletionHandler<BaseResp>?,
    ): Boolean =
        process(webView.context, channel, jsonObject, data, handler)

}
