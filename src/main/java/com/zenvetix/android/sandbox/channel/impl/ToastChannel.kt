/*
 * Shows the "message" param as a short toast and reports success, or fails with "params is error"
 * when params or the key are missing.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.Context
import android.widget.Toast
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

/**
 * @desc Toast方式提示消息
 */
class ToastChannel : BaseChannelApi() {

    override fun execute(context: Context, params: JSONObject?, handler: CompletionHandler<BaseResp>?) {
        if (params != null && params.has("message")) {
            val message = params.getString("message")
            // The toast uses the bridge context; a numeric message is accepted since getString
            // converts it to text.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            handler?.complete(BaseResp.success())
        } else {
            handler?.complete(BaseResp.fail("params is error"))
        }
    }
}
