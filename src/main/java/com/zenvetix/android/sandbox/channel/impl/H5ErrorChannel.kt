/*
 * Lets the H5 side report an error; params are ignored and the handler always receives a failure,
 * never success.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.Context
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

/**
 * @desc  H5页面发生错误时上报错误，以失败结果回调
 */
class H5ErrorChannel : BaseChannelApi() {

    override fun execute(context: Context, params: JSONObject?, handler: CompletionHandler<BaseResp>?) {
        // No message is attached to this failure.
        handler?.complete(BaseResp.fail())
    }
}
