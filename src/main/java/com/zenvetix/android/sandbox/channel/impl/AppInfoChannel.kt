/*
 * Answers a bridge request with a map of platform, device model and brand, SDK level and app
 * version name and code. The map is built once per channel instance on first use, then the same
 * map is returned on every call and params are ignored.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.content.Context
import android.os.Build
import com.zenvetix.android.sandbox.JtWebSandboxClient
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

/**
 * @desc 获取平台、设备和应用版本信息
 */
class AppInfoChannel : BaseChannelApi() {

    /**
     * Built lazily on the first execute; if reading package info throws, the error is printed and
     * both version entries become null instead of failing the request.
     */
    private val appInfo by lazy {
        val context = JtWebSandboxClient.getInstance().context
        val packageManager = context.packageManager
        val pkgInfo = try {
            packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }

        hashMapOf(
                "platform" to "android",
                "device_model" to Build.MODEL,
                "device_brand" to Build.BRAND,
                "system_version" to Build.VERSION.SDK_INT,
                "app_version_name" to pkgInfo?.versionName,
                "app_version_code" to pkgInfo?.versionCode)
    }

    override fun execute(context: Context, params: JSONObject?, handler: CompletionHandler<BaseResp>?) {
        handler?.complete(BaseResp.success(appInfo))
    }
}
