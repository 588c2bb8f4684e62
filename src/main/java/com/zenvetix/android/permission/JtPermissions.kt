/*
 * Builder that requests a set of runtime permissions: request reports true at once when every one
 * is granted, otherwise it may offer the first one needing a rationale to the rational hook, which
 * can pause the flow and resume it through Chain. The request itself registers a one-off launcher
 * under a unique key; its result finds refused and permanently refused permissions before the
 * callback learns whether none were refused.
 */
package com.zenvetix.android.permission

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.atomic.AtomicInteger

/**
 * 权限请求：JtPermissions.create(权限...).rational {..}.alwaysDenyNotifier(..).callback {..}.request(activity)
 * callback 收到 true 表示全部授权。
 */
class JtPermissions private constructor(private val permissions: Array<out String>) {

    /**
     * 需要解释的权限交给 rational：返回 true 表示由调用方接管，之后调用 chain.proceed() 或 chain.cancel()
     */
    fun interface Rational {
        fun onRational(permission: String, chain: Chain): Boolean
    }

    /**
     * Inner so it reaches its own builder's launch and callback.
     */
    inner class Chain internal constructor(private val activity: FragmentActivity) {
        fun proceed() = launch(activity)
        fun cancel() = callback?.invoke(false)
    }

    private var rational: Rational? = null
    private var alwaysDenyNotifier: PermissionAlwaysDenyNotifier? = null
    private var callback: ((Boolean) -> Unit)? = null

    fun rational(rational: Rational) = apply { this.rational = rational }

    fun alwaysDenyNotifier(notifier: PermissionAlwaysDenyNotifier) = apply { alwaysDenyNotifier = notifier }

    fun callback(callback: (Boolean) -> Unit) = apply { this.callback = callback }

    fun request(activity: FragmentActivity) {
        val denied = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (denied.isEmpty()) {
            callback?.invoke(true)
            return
        }
        val chain = Chain(activity)
        // Only the first denied permission wanting a rationale is offered; a false answer or no
        // hook goes straight to the request.
        val explain = denied.firstOrNull { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        if (explain != null && rational?.onRational(explain, chain) == true) {
            return
        }
        launch(activity)
    }

    private fun launch(activity: FragmentActivity) {
        // The counter keeps registry keys unique, as JtPermissions#1 then JtPermissions#2.
        val key = "JtPermissions#${seq.incrementAndGet()}"
        var launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register(key, ActivityResultContracts.RequestMultiplePermissions()) { result ->
            launcher?.unregister()
            val refused = permissions.filter { result[it] != true }
            // A refused permission with no rationale to show is treated as permanently denied.
            val alwaysDenied = refused.filter { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
            if (alwaysDenied.isNotEmpty()) {
                alwaysDenyNotifier?.onAlwaysDeny(alwaysDenied.toTypedArray(), activity)
            }
            callback?.invoke(refused.isEmpty())
        }
        // Every permission is asked again, including those already granted.
        launcher.launch(arrayOf(*permissions))
    }

    companion object {
        private val seq = AtomicInteger()

        fun create(vararg permissions: String) = JtPermissions(permissions)
    }
}
