/*
 * Checks that DownloadManager resumes a partly downloaded file. A ConsoleServer serves a
 * 100000-byte file, the target already holds its first 40000 bytes, and DbHolder records that
 * position under DownloadManager.digest of the URL plus the target path. After completion the
 * server must have seen a single range request starting at 40000, and the file must equal the
 * source. The stored position and size must both be 100000.
 */
package com.zenvetix.android.download

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.zenvetix.android.download.db.DbHolder
import com.zenvetix.android.download.db.FileInfo
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.console.ConsoleServer

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {

    @Test
    fun stoppedDownloadResumesWhereItStopped() {
        val context = RuntimeEnvironment.getApplication()
        val dir = Files.createTempDirectory("files").toFile()
        // Byte i is i mod 251, and 251 does not divide 40000, so appending at a wrong offset would
        // show in the byte comparison.
        val bytes = ByteArray(100_000) { (it % 251).toByte() }
        File(dir, "pkg.zip").writeBytes(bytes)
        val server = ConsoleServer(dir)
        val url = server.url + "files/pkg.zip"
        val target = File(context.cacheDir, "pkg.zip")
        // a download stopped after 40000 bytes
        target.writeBytes(bytes.copyOf(40_000))
        DbHolder(context).saveFile(FileInfo(DownloadManager.digest(url + target.absolutePath), url, target.absolutePath, 40_000, 100_000))

        var done = false
        DownloadManager.getInstance().download(context, url, target.absolutePath, object : DownloadListener {
            override fun onProgress(total: Long, current: Long) {}
            override fun complete() { done = true }
            override fun onFail(error: String?) { throw AssertionError(error) }
            override fun repeat() {}
        })
        val end = System.currentTimeMillis() + 10_000
        // Idles the main looper so that posted callbacks run, until done is set or 10 s pass.
        while (!done && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        server.stop()
        assertEquals(listOf("bytes=40000-"), server.fileRanges)
        assertArrayEquals(bytes, target.readBytes())
        val info = DbHolder(context).getFileInfo(DownloadManager.digest(url + target.absolutePath))!!
        assertEquals(100_000L, info.downloadLocation)
        assertEquals(100_000L, info.size)
    }
}
