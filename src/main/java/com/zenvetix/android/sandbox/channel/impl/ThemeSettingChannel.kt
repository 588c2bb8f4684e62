/*
 * Applies full-screen mode, status bar font darkness and navigation bar color requested by the
 * page to the hosting JtWebActivity, then reports success.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.Context
import com.zenvetix.android.sandbox.R
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import com.zenvetix.android.sandbox.ui.JtWebActivity
import org.json.JSONObject

/**
 * @desc 设置主题：全屏、状体栏字体颜色、底部虚拟按键区域颜色
 */
class ThemeSettingChannel : BaseChannelApi() {

    /**
     * Only these three colors are supported; keys are lowercase hex, so lookups must be lowercased
     * first.
     */
    private val navigationBarColors = mapOf("#ffffff" to R.color.navigation_white,
            "#000000" to R.color.navigation_black,
            "#f5f5f5" to R.color.navigation_f5f5f5)

    override fun execute(context: Context, params: JSONObject?, handler: CompletionHandler<BaseResp>?) {

        if (params == null) {
            handler?.complete(BaseResp.fail("params is error"))
            return
        }

        val isFullScreen = if (params.has("isFullScreen")) params.getBoolean("isFullScreen") else false //是否全屏
        val isDarkFont = if (params.has("isDarkFont")) params.getBoolean("isDarkFont") else false //是否深色字体
        val navigationBarColor = if (params.has("navigationBarColor")) params.getString("navigationBarColor") else "#ffffff" //底部虚拟按键的颜色

        // Input is lowercased, so "#FFFFFF" finds navigation_white, while an unlisted value such
        // as "#123456" finds nothing and falls back to white below.
        val colorId = navigationBarColors[navigationBarColor?.lowercase()]

        // Other contexts leave the theme unchanged but still get success.
        if (context is JtWebActivity) {
            context.setTheme(isFullScreen, isDarkFont, colorId ?: R.color.navigation_white)
        }

        handler?.complete(BaseResp.success())
    }
}
