package com.zenvetix.android.http.log

import android.util.Log
import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor

/**
 * http 日志：isDebug 为 true 时以 tag 打印请求与响应（含 body），否则不打印
 */
class HttpLogInterceptor(isDebug: Boolean, tag: String) : Interceptor by (HttpLoggingInterceptor { Log.d(tag, it) }.apply {
    level = if (isDebug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
})
