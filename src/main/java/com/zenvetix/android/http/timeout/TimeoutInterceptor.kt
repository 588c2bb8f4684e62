/*
 * Applies per-endpoint timeouts to Retrofit calls: each request's Invocation tag leads to the
 * service method's TIMEOUT annotation, and when that annotation is present and enabled the request
 * proceeds on a chain copy with its connect, read and write timeouts in milliseconds.
 */
package com.zenvetix.android.http.timeout

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Invocation
import java.util.concurrent.TimeUnit

/**
 * 修改指定[com.zenvetix.android.http.timeout.TIMEOUT]的Api超时时间。
 */
class TimeoutInterceptor(val context: Context) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Requests without a Retrofit Invocation tag, or whose method lacks the annotation, end up
        // with null here and keep the client's default timeouts.
        val annotation = request.tag(Invocation::class.java)?.method()?.getAnnotation(TIMEOUT::class.java)
        val timedChain = if (annotation == null || !annotation.isEnable) {
            chain
        } else {
            chain.withConnectTimeout(annotation.connectTimeout, TimeUnit.MILLISECONDS)
                    .withReadTimeout(annotation.readTimeout, TimeUnit.MILLISECONDS)
                    .withWriteTimeout(annotation.writeTimeout, TimeUnit.MILLISECONDS)
        }
        return timedChain.proceed(request)
    }
}
