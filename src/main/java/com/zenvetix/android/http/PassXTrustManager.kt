/*
 * An X509TrustManager whose client and server checks return without throwing for any chain or auth
 * type, and which reports an empty list of accepted issuers.
 */
package com.zenvetix.android.http

import android.annotation.SuppressLint
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * 不校验证书，信任所有服务端
 */
@SuppressLint("CustomX509TrustManager", "TrustAllX509TrustManager")
class PassXTrustManager : X509TrustManager {

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
