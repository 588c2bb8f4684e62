/*
 * Sends each request to the scheme, host and port of TerminalConsoleManager's base URL, keeping
 * the original path and query, and adds ts, appKey and tmpSign headers. The signature is built
 * from the unmodified request and the same ts string that goes into the header.
 */
package com.zenvetix.android.update.http

import com.zenvetix.android.http.utils.SignParamsUtil
import com.zenvetix.android.update.TerminalConsoleManager
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * 用于给管理后台添加的
 *
 */
class TerminalHeaderInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val oldRequest = chain.request()
        val builder = oldRequest.newBuilder()
        val oldUrl = oldRequest.url
        // baseUrl must be set before any request passes through here, or the !! throws.
        val baseHttpUrl = TerminalConsoleManager.getInstance().baseUrl!!.toHttpUrl()
        val newUrl: HttpUrl = oldUrl.newBuilder()
                .scheme(baseHttpUrl.scheme)
                .host(baseHttpUrl.host)
                .port(baseHttpUrl.port)
                .build()
        val ts = System.currentTimeMillis()
        builder.header("ts", ts.toString())
        builder.header("appKey", TerminalConsoleManager.getInstance().getAppKey())
        // Signed from oldRequest, not the rewritten one, so the signature covers the URL the
        // caller built.
        val sign: String = SignParamsUtil.signTypeTwo(oldRequest, ts.toString(), TerminalConsoleManager.getInstance().getSignKey())
        builder.header("tmpSign", sign)
        val newRequest = builder.url(newUrl)
                .build()
        return chain.proceed(newRequest)
    }
}
