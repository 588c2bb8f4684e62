/*
 * Subclasses decide what to show when permissions can no longer be requested.
 */
package com.zenvetix.android.permission

import androidx.fragment.app.FragmentActivity

/**
 * 权限被永久拒绝（不再询问）时的提示，默认什么都不做
 */
abstract class PermissionAlwaysDenyNotifier {
    abstract fun onAlwaysDeny(permissions: Array<out String>, activity: FragmentActivity)
}
