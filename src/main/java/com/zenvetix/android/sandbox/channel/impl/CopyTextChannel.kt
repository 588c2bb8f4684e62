/*
 * Puts the "text" param on the system clipboard as plain text with no label and reports success;
 * null params or a missing key give a "params is error" failure.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

/**
 * @desc 复制文本
 */
class CopyTextChannel : BaseChannelApi() {

    override fun execute(context: Context, params: JSONObject?, handler: CompletionHandler<BaseResp>?) {
        if (params != null && params.has("text")) {
            val text = params.getString("text")
            // If the clipboard service is unavailable the copy is skipped but success is still
            // reported.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            clipboard?.setPrimaryClip(ClipData.newPlainText(null, text))

            handler?.complete(BaseResp.success())
        } else {
            handler?.complete(BaseResp.fail("params is error"))
        }
    }
}
