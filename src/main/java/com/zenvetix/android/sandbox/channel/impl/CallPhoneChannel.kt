/*
 * Opens the system dialer prefilled with the number from the "phone" param and reports success, or
 * reports a failure when the param is missing or starting the activity throws.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

/**
 * @desc 拨打电话
 */
class CallPhoneChannel : BaseChannelApi() {

    override fun execute(context: Context, params: JSONObject?, handler: CompletionHandler<BaseResp>?) {
        if (params != null && params.has("phone")) {
            val phone = params.getString("phone")
            try {
                // ACTION_DIAL only shows the number in the dialer, so for phone "123" the data URI
                // is "tel:123".
                val data = "tel:$phone"
                val intent = Intent()
                intent.action = Intent.ACTION_DIAL
                intent.data = Uri.parse(data)
                context.startActivity(intent)
                handler?.complete(BaseResp.success())
            } catch (e: Exception) {
                // A null exception message is reported as an empty string.
                handler?.complete(BaseResp.fail(e.message ?: ""))
            }
        } else {
            handler?.complete(BaseResp.fail("params is error"))
        }
    }
}
