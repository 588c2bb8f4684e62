/*
 * Resumable HTTP downloads keyed by the MD5 of url plus path: download registers a task in a
 * concurrent map and runs it on a cached thread pool, where run reads the stored record, asks for
 * the remaining bytes with a Range header and writes them into the file while saving the position
 * to DbHolder. Listener calls are posted to the main looper through finish, which also drops the
 * task from the map. cancel and clear only set a flag; the read loop then saves its position and
 * returns with no callback.
 */
package com.zenvetix.android.download

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zenvetix.android.download.db.DbHolder
import com.zenvetix.android.download.db.FileInfo
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 断点续传下载：每个任务以 url + 文件路径的摘要为 id，已下载长度与文件大小记在 DbHolder 中，
 * 再次下载时从已下载处以 Range 续传
 */
class DownloadManager private constructor() {

    companion object {
        private val sInstance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { DownloadManager() }

        @JvmStatic
        fun getInstance(): DownloadManager = sInstance

        /**
         * 任务 id：字符串的 md5
         */
        @JvmStatic
        fun digest(value: String): String =
            MessageDigest.getInstance("MD5").digest(value.toByteArray())
                .joinToString("") { "%02x".format(it) }
    }

    /**
     * The cancel flag is written by callers and read by the worker thread, hence volatile.
     */
    private class Task(val listener: DownloadListener) {
        @Volatile
        var cancelled = false
    }

    private val tasks = ConcurrentHashMap<String, Task>()
    private val executor = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val client = OkHttpClient()

    fun download(context: Context, url: String?, path: String?, listener: DownloadListener) {
        if (url.isNullOrBlank() || path.isNullOrBlank()) {
            listener.onFail("url or path is empty")
            return
        }
        // Requests with the same url and path share an id, so only the first runs and later ones
        // get repeat until it finishes.
        val id = digest(url + path)
        val task = Task(listener)
        if (tasks.putIfAbsent(id, task) != null) {
            listener.repeat()
            return
        }
        val db = DbHolder(context)
        executor.execute { run(db, id, url, path, task) }
    }

    fun cancel(url: String?, path: String?) {
        // Removing first means finish later finds no entry and, seeing the flag, posts nothing.
        tasks.remove(digest(url + path))?.cancelled = true
    }

    /**
     * 取消全部任务
     */
    fun clear() {
        tasks.values.forEach { it.cancelled = true }
        tasks.clear()
    }

    private fun run(db: DbHolder, id: String, url: String, path: String, task: Task) {
        val file = File(path)
        var info = db.getFileInfo(id)
        try {
            // A record with size 5000, position 5000 and a 5000-byte file counts as done and
            // completes without a request.
            if (info != null && info.size > 0 && info.downloadLocation == info.size && file.length() == info.size) {
                finish(id, task) { it.complete() }
                return
            }
            // 本地文件与记录一致时续传，否则从头下载
            val start = if (info != null && file.exists() && file.length() == info.downloadLocation) info.downloadLocation else 0L
            val builder = Request.Builder().url(url)
            if (start > 0) builder.header("Range", "bytes=$start-")
            client.newCall(builder.build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    throw IllegalStateException("download failed, http code ${response.code}")
                }
                // Only a 206 answer resumes at start; a 200 sends the whole body, so writing
                // restarts at zero. Start 3000 with a 2000-byte 206 body gives size 5000; an
                // unknown length stores size -1.
                val offset = if (response.code == 206) start else 0L
                val size = if (body.contentLength() >= 0) offset + body.contentLength() else -1L
                info = FileInfo(id, url, path, offset, size).also { db.saveFile(it) }
                file.parentFile?.mkdirs()
                RandomAccessFile(file, "rw").use { out ->
                    out.setLength(offset)
                    out.seek(offset)
                    val input = body.byteStream()
                    val buffer = ByteArray(8192)
                    var current = offset
                    var lastPost = 0L
                    while (true) {
                        if (task.cancelled) {
                            db.updateLocation(id, current)
                            return
                        }
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        current += read
                        val now = System.currentTimeMillis()
                        // Position saves and progress posts happen at most once per 100 ms; the
                        // values are copied so each post keeps this tick's numbers.
                        if (now - lastPost >= 100) {
                            lastPost = now
                            db.updateLocation(id, current)
                            val total = size
                            val progress = current
                            mainHandler.post { task.listener.onProgress(total, progress) }
                        }
                    }
                    // At end of stream the byte count becomes the size, replacing an unknown -1.
                    info!!.size = current
                    info!!.downloadLocation = current
                    db.saveFile(info!!)
                    val total = current
                    mainHandler.post { task.listener.onProgress(total, total) }
                }
            }
            finish(id, task) { it.complete() }
        } catch (e: Exception) {
            // On failure the file's current length becomes the resume point if a record exists.
            info?.let { db.updateLocation(id, file.length()) }
            finish(id, task) { it.onFail(e.message) }
        }
    }

    /**
     * Removes the entry only if it still maps to this task, and a cancelled task gets no callback.
     */
    private fun finish(id: String, task: Task, callback: (DownloadListener) -> Unit) {
        tasks.remove(id, task)
        if (task.cancelled) return
        mainHandler.post { callback(task.listener) }
    }
}
