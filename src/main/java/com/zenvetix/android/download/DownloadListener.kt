package com.zenvetix.android.download

/**
 * 下载回调，均在主线程回调
 */
interface DownloadListener {
    /**
     * 下载进度
     * @param total 文件总大小
     * @param current 已下载大小
     */
    fun onProgress(total: Long, current: Long)

    /**
     * 下载完成
     */
    fun complete()

    /**
     * 下载失败
     */
    fun onFail(error: String?)

    /**
     * 同一任务正在下载
     */
    fun repeat()
}
