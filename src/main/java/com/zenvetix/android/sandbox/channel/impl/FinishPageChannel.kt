/*
 * Closes the hosting page when the bridge context is an Activity and always reports success.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.app.Activity
import android.content.Context
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

/**
 * @desc 主动关闭当前页面
 */
class FinishPageChannel : BaseChannelApi() {

    override fun execute(context: Context, params: JSONObject?, handler: CompletionHandler<BaseResp>?) {
        // For any other context nothing is closed, yet the handler still receives success.
        if (context is Activity) {
            context.finish()
        }
        handler?.complete(BaseResp.success())
    }
}
