/*
 * Writes debug messages to Logcat under one fixed tag.
 */
package com.zenvetix.android.http.log

import android.util.Log

/**
 * 网络库日志
 */
object LogHelper {
    private const val TAG = "JtHttp"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }
}
