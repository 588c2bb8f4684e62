/*
 * Response envelope sent back to H5: code 0 means success, -1 failure, and toString returns its
 * Gson JSON.
 */
package com.zenvetix.android.sandbox.channel

import com.google.gson.Gson

/**
 * 返回base
 *
 */
data class BaseResp(
    val code: Int,
    val message: String = "",
    val data: Any? = null,
) {

    companion object {
        fun success(data: Any? = null) = BaseResp(0, "success", data)
        fun fail(message: String = "fail", data: Any? = null) = BaseResp(-1, message, data)
    }

    override fun toString() =
        Gson().toJson(this)

}
