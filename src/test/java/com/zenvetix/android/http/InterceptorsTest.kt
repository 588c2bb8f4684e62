/*
 * Builds a Retrofit client whose OkHttp chain runs MockApiInterceptor, then TimeoutInterceptor,
 * then a final interceptor. The final one records each request's path and timeouts in seen and
 * answers an empty 200. A call with an enabled @MOCK must be answered from its asset and never
 * reach the recorder. A disabled one passes through with OkHttp's default 10000 ms timeouts, and
 * @TIMEOUT sets connect, read and write timeouts per call.
 */
package com.zenvetix.android.http

import com.zenvetix.android.http.mock.MOCK
import com.zenvetix.android.http.mock.MockApiInterceptor
import com.zenvetix.android.http.timeout.TIMEOUT
import com.zenvetix.android.http.timeout.TimeoutInterceptor
import com.zenvetix.android.log.upload.LogHttpResult
import com.zenvetix.android.log.upload.UploadInfo
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

/** A @MOCK API answered from its asset, a @TIMEOUT API given its timeouts. */
@RunWith(RobolectricTestRunner::class)
class InterceptorsTest {
    interface Api {
        @MOCK("mock/upload_signed_url.json") @GET("signed") fun mocked(): Call<LogHttpResult<List<UploadInfo>>>
        @MOCK("mock/upload_signed_url.json", isEnable = false) @GET("off") fun mockOff(): Call<ResponseBody>
        @TIMEOUT(connectTimeout = 1100, readTimeout = 2200, writeTimeout = 3300) @GET("slow") fun slow(): Call<ResponseBody>
    }

    // What reached the network side, with the timeouts it was given.
    private val seen = mutableListOf<String>()

    private val api = RuntimeEnvironment.getApplication().let { app ->
        Retrofit.Builder().baseUrl("http://127.0.0.1/")
            .client(OkHttpClient.Builder().addInterceptor(MockApiInterceptor(app)).addInterceptor(TimeoutInterceptor(app))
                .addInterceptor { chain ->
                    seen += "${chain.request().url.encodedPath} ${chain.connectTimeoutMillis()} ${chain.readTimeoutMillis()} ${chain.writeTimeoutMillis()}"
                    // Ends the chain without a network call, so pass-through calls get an empty
                    // body.
                    Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("")
                        .body("".toResponseBody()).build()
                }.build())
            .addConverterFactory(GsonConverterFactory.create()).build().create(Api::class.java)
    }

    @Test
    fun mockAnswersFromAssetAndTimeoutApplies() {
        // Gson parses the asset's JSON, so its fields must match LogHttpResult and UploadInfo.
        val info = api.mocked().execute().body()!!
        assertEquals(1, info.code)
        assertEquals("collect/mock.xlog", info.data!![0].path)
        api.mockOff().execute()
        api.slow().execute()
        // The mocked call is absent, which shows it never reached the end of the chain.
        assertEquals(listOf("/off 10000 10000 10000", "/slow 1100 2200 3300"), seen)
    }
}
