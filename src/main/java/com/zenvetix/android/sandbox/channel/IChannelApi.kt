/*
 * Contract for a named native channel: channel returns the name, and execute runs it with either a
 * BridgeWebView or a plain Context, reporting a BaseResp through the optional handler.
 */
package com.zenvetix.android.sandbox.channel

import android.content.Context
import com.zenvetix.android.sandbox.bridge.BridgeWebView
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import org.json.JSONObject

/**
 * h5 调用 native 的一个 channel，由 ServiceLoader 注册（META-INF/services）
 */
interface IChannelApi {

    fun channel(): String

    fun execute(webView: BridgeWebView, jsonObject: JSONObject?, handler: CompletionHandler<BaseResp>?)

    fun execute(context: Context, params: JSONObject?, handler: CompletionHandler<BaseResp>?)
}
