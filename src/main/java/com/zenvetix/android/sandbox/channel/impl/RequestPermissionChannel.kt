/*
 * Requests a runtime permission group named by the "permission" param and reports the outcome to
 * the bridge. The key is mapped to Android permissions; unsupported keys, and LOCATION while every
 * location provider is off, fail early. Only then is the request run through JtPermissions, and
 * the callback's value is returned as success.
 */
package com.zenvetix.android.sandbox.channel.impl

import android.Manifest
import android.content.Context
import android.location.LocationManager
import androidx.fragment.app.FragmentActivity
import com.zenvetix.android.permission.JtPermissions
import com.zenvetix.android.permission.PermissionAlwaysDenyNotifier
import com.zenvetix.android.sandbox.bridge.CompletionHandler
import com.zenvetix.android.sandbox.channel.BaseChannelApi
import com.zenvetix.android.sandbox.channel.BaseResp
import org.json.JSONObject

/**
 * @desc 请求权限
 */
class RequestPermissionChannel : BaseChannelApi() {

    override fun execute(context: Context, params: JSONObject?, handler: CompletionHandler<BaseResp>?) {

        if (params == null || !params.has("permission")) {
            handler?.complete(BaseResp.fail("params is error"))
            return
        }

        val permissionKey = params.getString("permission")
        // Only CAMERA, STORAGE and LOCATION are matched, case-sensitively; anything else, such as
        // "camera", yields an empty array and the "permission is not support" failure.
        val permissions = when (permissionKey) {
            "CAMERA" -> arrayOf(Manifest.permission.CAMERA)
            "STORAGE" -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            "LOCATION" -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            else -> emptyArray<String>()
        }

        if (permissions.isEmpty()) {
            handler?.complete(BaseResp.fail("permission is not support"))
            return
        }

        if (permissionKey == "LOCATION" && !isOpenGps(context)) { //位置权限并且定位服务未开启
            handler?.complete(BaseResp.fail("location provider is not support"))
            return
        }

        // The context is cast to FragmentActivity, so calls from any other context throw instead
        // of completing the handler.
        JtPermissions.create(*permissions)
                .rational { permission, chain -> false }
                .alwaysDenyNotifier(object : PermissionAlwaysDenyNotifier() {
                    override fun onAlwaysDeny(permissions: Array<out String>, activity: FragmentActivity) {

                    }
                })
                .callback {
                    handler?.complete(BaseResp.success(it))
                }.request(context as FragmentActivity)

    }

    companion object {

        /**
         * 判断GPS或网络定位是否开启
         *
         * @return true 表示开启
         */
        fun isOpenGps(context: Context): Boolean {
            // Returns true when either provider is on, e.g. GPS off and network on gives true; a
            // missing location service makes both checks null and the result false.
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            // GPS定位
            val gps = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)
            // 网络定位
            val network = locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            return true == gps || true == network
        }
    }
}
