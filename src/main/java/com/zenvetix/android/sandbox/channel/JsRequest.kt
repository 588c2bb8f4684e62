/*
 * Request shape of method plus optional data; backChannel serializes one naming "BackChannel" with
 * no data.
 */
package com.zenvetix.android.sandbox.channel

import com.google.gson.Gson

data class JsRequest(
    val method: String,
    val data: Any? = null,
) {

    companion object {
        private const val BACK_CHANNEL = "BackChannel"
        fun backChannel(): String = Gson().toJson(
            JsRequest(method = BACK_CHANNEL)
        )
    }
}
