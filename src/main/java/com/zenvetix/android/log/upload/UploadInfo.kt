/*
 * Carries three nullable strings together: a path, a URL and a content type.
 */
package com.zenvetix.android.log.upload

data class UploadInfo(
    val path: String?,
    val url: String?,
    val contentType: String?
)
