/*
 * Steps the web view back one history entry to the page whose load failed, logging whether that
 * was possible.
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
 * @desc 回退1次，回到上次加载失败的页面
 */
class ReloadChannel : BaseChannelApi() {

    override fun execute(context: Context, params: JSONObject?, handler: CompletionHandler<BaseResp>?) {

    }

    override fun execute(webView: BridgeWebView, params: JSONObject?, handler: CompletionHandler<BaseResp>?) {
        val log: String
        if (webView.canGoBack()){
            webView.goBack()
            log = "回退1次，代表上次加载失败的页面"
        }else{
            log = "回退不了"
        }

        Log.i("ReloadChannel",log)
        // Success is reported even when there was no history to go back to, so callers cannot tell
        // from the result whether navigation happened.
        handler?.complete(BaseResp.success())
    }
}
