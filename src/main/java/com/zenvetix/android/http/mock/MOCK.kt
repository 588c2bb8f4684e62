package com.zenvetix.android.http.mock

/**
 * 标注的Api由[MockApiInterceptor]直接以assets中的[asset]作为响应。
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class MOCK(val asset: String, val isEnable: Boolean = true)
