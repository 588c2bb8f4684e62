/*
 * Each create builds a fresh JtWebView from creation arguments decoded by the standard codec and
 * wraps it as a platform view whose dispose destroys it.
 */
package jt.webview.plugin

import android.content.Context
import android.view.View
import com.zenvetix.android.sandbox.ui.JtWebView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * "JtWebView" 原生视图：创建参数 {url, appId}，在 Flutter 页面内显示 JtWebView
 */
class JtWebViewFactory(messenger: BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val params = args as? Map<*, *>
        val webView = JtWebView(context, null)
        // Args that are not a map, or that lack url, leave the view unloaded. appId is passed as
        // null when absent, and values are turned into text with toString.
        params?.get("url")?.toString()?.let { webView.load(it, params["appId"]?.toString()) }
        return object : PlatformView {
            override fun getView(): View = webView

            override fun dispose() = webView.destroy()
        }
    }
}
