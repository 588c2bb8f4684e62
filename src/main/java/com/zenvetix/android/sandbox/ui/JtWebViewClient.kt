/*
 * Forwards page start, page finish and main-frame error events first to the listener, then to an
 * optional outer client set with setWebViewClient. Whether to override a URL is left to the outer
 * client alone.
 */
package com.zenvetix.android.sandbox.ui

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 把页面加载过程交给 [listener]，其余交给外部设置的 WebViewClient
 */
class JtWebViewClient(private val listener: OnLoadPageListener?) : WebViewClient() {

    private var client: WebViewClient? = null

    /**
     * May be set or replaced at any time; later callbacks use the current client.
     */
    fun setWebViewClient(client: WebViewClient) {
        this.client = client
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        client?.shouldOverrideUrlLoading(view, request) ?: false

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        listener?.onPageStarted()
        client?.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        listener?.onPageFinished()
        client?.onPageFinished(view, url)
    }

    /**
     * The platform calls this for main-frame errors only (through the default
     * onReceivedError(view, request, error)).
     */
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        listener?.onPageLoadError(errorCode, description)
        @Suppress("DEPRECATION")
        client?.onReceivedError(view, errorCode, description, failingUrl)
    }
}
