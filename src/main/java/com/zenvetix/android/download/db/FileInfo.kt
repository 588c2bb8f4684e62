package com.zenvetix.android.download.db

/**
 * 下载任务记录：id 为 url + 文件路径的摘要，downloadLocation 为已下载长度，size 为文件总大小
 */
data class FileInfo(
    val id: String,
    val url: String,
    val filePath: String,
    var downloadLocation: Long,
    var size: Long
)
