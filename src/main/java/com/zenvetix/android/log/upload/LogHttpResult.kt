/*
 * Generic response envelope for the upload API, holding a status code, a message and a payload.
 */
package com.zenvetix.android.log.upload

data class LogHttpResult<T>(
    val code: Int = -10000,
    val msg: String? = "",
    val data: T?
)
