package com.zenvetix.android.http.timeout

/**
 * 标注的Api由[TimeoutInterceptor]改用这里的超时时间（毫秒）。
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class TIMEOUT(
    val connectTimeout: Int = 10_000,
    val readTimeout: Int = 10_000,
    val writeTimeout: Int = 10_000,
    val isEnable: Boolean = true
)
