/*
 * Gives each subclass its own simple class name as channel and forwards the WebView-based execute
 * to a Context-based overload with the same data and handler.
 */
package com.zenvetix.android.sandbox.channel

import com.zenvetix.android.sandbox.bridge.BridgeWebView
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import org.json.JSONObject

/**
 * 以类名作为channel,并转交给基于Context的execute处理
 */
abstract class BaseChannelApi : IChannelApi {

    override fun channel() = javaClass.simpleName

    override fun execute(
        webView: BridgeWebView,
        jsonObject: JSONObject?,
        handler: CompletionHandler<BaseResp>?,
    ) {
        execute(webView.context, jsonObject, handler)
    }

}
