/*
 * Serves JSON from the app's assets in place of a network call when the Retrofit method has an
 * enabled MOCK annotation, and passes every other request down the chain unchanged. The annotation
 * is found through the Invocation tag that Retrofit attaches to each request, so requests built
 * outside Retrofit are never mocked.
 */
package com.zenvetix.android.http.mock

import android.content.Context
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Invocation

/**
 * 对标注了[com.zenvetix.android.http.mock.MOCK]的Api，直接返回assets中的json作为响应。
 */
class MockApiInterceptor(val context: Context) : Interceptor {
    companion object {
        const val HTTP_OK = 200
    }

    private fun getAssetsJson(fileName: String): String = context.assets.open(fileName).bufferedReader().use { it.readText() }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A null at any step means there is no Retrofit method or no MOCK annotation on it.
        val annotation = request.tag(Invocation::class.java)?.method()?.getAnnotation(MOCK::class.java)
        if(annotation==null || !annotation.isEnable) {
            return chain.proceed(request)
        }
        val json = getAssetsJson(annotation.asset)
        return Response.Builder()
                .code(HTTP_OK)
                .message("")
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .body(json.toByteArray().toResponseBody("application/json".toMediaType()))
                .addHeader("content-type","application/json")
                .build()
    }
}
