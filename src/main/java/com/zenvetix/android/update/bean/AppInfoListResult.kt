/*
 * Pairs a product code with its application list; either may be null.
 */
package com.zenvetix.android.update.bean

data class AppInfoListResult(
    val productCode: String?,
    val applications: List<AppInfo>?
)
