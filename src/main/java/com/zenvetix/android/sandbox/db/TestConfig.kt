package com.zenvetix.android.sandbox.db

/**
 * @Description  测试配置信息
 */
data class TestConfig(
    val url: String?,
    val enable: Boolean? = false,
)
