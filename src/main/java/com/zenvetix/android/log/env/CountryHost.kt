/*
 * Maps each supported country to its production gateway base URL; every entry passes only proHost,
 * so all share the default test and UAT hosts.
 */
package com.zenvetix.android.log.env

/**
 * 每个国家的域名地址
 */
enum class CountryHost(val proHost: String, val testHost: String = "http://test-gw.example",val uatHost: String = "https://uat-gw.example") {
    CN("https://gw-cn.example"),
    THA("https://gw-th.example"),
    SA("https://gw-sa.example"),
    SG("https://gw-sg.example"),
    VN("https://gw-vn.example"),
    MYS("https://gw-my.example"),
    MX("https://gw-mx.example"),
    BRA("https://gw-br.example"),
    EG("https://gw-eg.example"),
    IDN("https://gw-id.example"),
    PHL("https://gw-ph.example"),
    KHM("https://gw-kh.example"),
}
