/*
 * Moves the web view past an error page back to the page shown before the failed load, or closes
 * the page when that much history is not there.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.Context
import android.util.Log
import com.zenvetix.android.sandbox.bridge.BridgeWebView
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

/**
 * @desc 错误页面返回到之前H5加载错误前的页面
 */
class GoBackChannel : BaseChannelApi() {

    override fun execute(context: Context, params: JSONObject?, handler: CompletionHandler<BaseResp>?) {

    }

    override fun execute(webView: BridgeWebView, params: JSONObject?, handler: CompletionHandler<BaseResp>?) {
        // Going back two entries skips both the error page and the failed load; with fewer entries
        // the request is rerouted as a FinishPageChannel call carrying the same handler, so that
        // call supplies the result.
        if (webView.canGoBackOrForward(-2)) {//有发生过错误的页面，所以只能回退前2，才能回退前面正确的页面
            webView.goBackOrForward(-2)
            handler?.complete(BaseResp.success())
            Log.i("GoBackChannel", "错误页面回退2步")
        } else {
            Log.i("GoBackChannel", "错误页面关闭当前页面")
            val request = JSONObject()
            request.put("method", "FinishPageChannel")
            webView.jtBridgeHandler.jtH5CallNativeApi(request, handler)
        }
    }
}
