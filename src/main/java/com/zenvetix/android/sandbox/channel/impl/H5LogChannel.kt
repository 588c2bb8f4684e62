/*
 * Forwards a log line from the H5 page to JTLog at info level, failing with "params is error" when
 * "log" is absent.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.Context
import com.zenvetix.android.log.JTLog
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

/**
 * @desc 将H5日志在native端统一打印
 */
class H5LogChannel : BaseChannelApi() {

    override fun execute(context: Context, params: JSONObject?, handler: CompletionHandler<BaseResp>?) {
        if (params != null && params.has("log")) {
            val log = params.getString("log")
            // The tag defaults to "H5Log" when the page sends none, so {"log":"x"} logs "x" under
            // H5Log.
            val tag = if (params.has("tag")) params.getString("tag") else "H5Log"

            JTLog.i(tag, log)

            handler?.complete(BaseResp.success())
        } else {
            handler?.complete(BaseResp.fail("params is error"))
        }
    }
}
