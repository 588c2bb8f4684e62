/*
 * Holds one application's update record: code, name, version, download links, MD5 checksums,
 * update text and strategy, all nullable.
 */
package com.zenvetix.android.update.bean

data class AppInfo(
    val applicationCode: String?,
    val applicationName: String?,
    val downloadLink: String?,
    val sixtyFourDownloadLink: String?,
    val sixtyFourMd5: String?,
    val thirtyTwoMd5: String?,
    val updateBrief: String?,
    val updatePresentation: String?,
    val updateStrategy: UpdateStrategy?,
    val versionCode: String?
)
