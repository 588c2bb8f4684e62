/*
 * Exercises the offline package engine against a local console server. The companion writes zip
 * packages into a temp folder and points the console base URL property at the server. Before each
 * test, freshSandbox rebuilds the sandbox for this test's Application, and the sync it starts is
 * awaited until the h5_waybill row reaches 1.0.1. The tests then check how handleUrl maps online
 * URLs into the current package, how a newer version is staged and swapped in, how a failed
 * download check leaves nothing behind, and how a debug test package is fetched.
 */
package com.zenvetix.android.sandbox.offline

import android.app.Application
import android.os.Looper
import com.zenvetix.android.sandbox.JtWebSandboxClient
import com.zenvetix.android.sandbox.freshSandbox
import com.zenvetix.android.sandbox.db.WebAppDb
import com.zenvetix.android.sandbox.db.WebAppInfo
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.console.ConsoleServer

/** The app (App.onCreate) asks the console stand-in for its offline packages. */
@RunWith(RobolectricTestRunner::class)
class OfflineEngineTest {
    private val app: Application = org.robolectric.RuntimeEnvironment.getApplication()
    private val sandbox = JtWebSandboxClient.getInstance()
    /**
     * A getter, so each use asks WebAppDb.getInstance() again and follows the database that
     * freshSandbox installs.
     */
    private val dao get() = WebAppDb.getInstance().webAppDao

    @Before
    fun started() {
        freshSandbox()
        await { dao.queryByKey(APP)?.currentVersion == "1.0.1" }
    }

    @Test
    fun packageIsDownloadedServedAndSwappedForTheNextVersion() {
        val cur = OfflineHelper.getCurFile(app, APP)
        assertEquals(3, dao.queryByKey(APP)!!.priority)
        // The path is mapped into the package and the fragment is moved after index.html:
        // "/shop/?a=1#/list" becomes ".../shop/index.html#/list?a=1".
        assertEquals("file://${cur.absolutePath}/shop/index.html#/list?a=1",
            sandbox.handleUrl(app, "https://h5.example.com/shop/?a=1#/list", APP))
        assertEquals("file://${cur.absolutePath}/shop/index.html", sandbox.handleUrl(app, "https://h5.example.com/shop", APP))
        assertEquals("file://${cur.absolutePath}/shop/index.html", sandbox.handleUrl(app, "https://h5.example.com/shop/index.html", APP))
        // The online flag keeps the URL.
        dao.insert(dao.queryByKey(APP)!!.copy(online = true))
        assertEquals("https://h5.example.com/", sandbox.handleUrl(app, "https://h5.example.com/", APP))
        // The console offers 1.0.2: it lands in "new" and is swapped in on the next open.
        version("1.0.2", "v2")
        // Syncing again picks up 1.0.2, and the row records it while cur still reads v1, because
        // the new package waits in the "new" folder.
        sandbox.syncOfflineAppData()
        await { dao.queryByKey(APP)?.currentVersion == "1.0.2" }
        assertEquals("v1", File(cur, "index.html").readText())
        val url = sandbox.handleUrl(app, "https://h5.example.com/?offlineAppId=$APP")
        assertEquals("v2", File(url.removePrefix("file://").substringBefore("?")).readText())
        assertFalse(OfflineHelper.getNewFile(app, APP).exists())
    }

    @Test
    fun md5MismatchKeepsNothing() {
        val info = WebAppInfo("bad", downloadUrl = "${server.url}files/${APP}_1.0.1.zip", md5 = "0".repeat(32), version = "1.0.1")
        dao.insert(info)
        val zip = File(OfflineHelper.getOfflineFile(app), "bad/1.0.1_${APP}_1.0.1.zip")
        // With nothing local yet, handleUrl returns the row's own URL while the download runs in
        // the background.
        assertEquals(info.url, sandbox.handleUrl(app, info.url!!, "bad"))
        val end = System.currentTimeMillis() + 10_000
        // Waits until the local copy reaches the server file's full size, so the deletion awaited
        // next comes after the check and is not just the time before the file exists.
        while (zip.length() < File(files, "${APP}_1.0.1.zip").length() && System.currentTimeMillis() < end) Thread.sleep(10)
        await { !zip.exists() }
        assertFalse(OfflineHelper.getCurFile(app, "bad").exists())
        assertEquals("", dao.queryByKey("bad")!!.currentVersion)
    }

    @Test
    fun testConfigIsUsedInDebugAndBadOneIsIgnored() {
        dao.insert(dao.queryByKey(APP)!!.copy(testConfig = "{not json"))
        assertEquals(null, dao.queryByKey(APP)!!.testInfo)
        zip("${APP}_test.zip", "test")
        val test = """{"url":"${server.url}files/${APP}_test.zip","enable":true}"""
        dao.insert(dao.queryByKey(APP)!!.copy(testConfig = test))
        sandbox.init(app, sandbox.config.copy(isDebug = true, terminalOptions = null))
        // Debug with the test package enabled: the local copy is served while the test package downloads.
        sandbox.handleUrl(app, "https://h5.example.com/", APP)
        // The test package is downloaded into the "new" folder, whose index.html then reads
        // "test".
        await { OfflineHelper.getNewFile(app, APP).exists() }
        assertEquals("test", File(OfflineHelper.getNewFile(app, APP), "index.html").readText())
    }

    /**
     * Writes the zip and replaces the h5_waybill application's versions on the server with one
     * entry whose link is relative to the server URL.
     */
    private fun version(version: String, text: String) {
        zip("${APP}_$version.zip", text)
        @Suppress("UNCHECKED_CAST")
        val h5 = (server.data["applications"] as List<MutableMap<String, Any?>>).first { it["applicationCode"] == APP }
        h5["versions"] = listOf(mapOf("versionCode" to version, "updateStrategy" to mapOf("code" to "3"), "downloadLink" to "files/${APP}_$version.zip"))
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each round so posted callbacks can
     * run; a timeout throws from check.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    companion object {
        const val APP = "h5_waybill"
        private val files: File = Files.createTempDirectory("console").toFile()
        lateinit var server: ConsoleServer

        /**
         * Each package has the same text in index.html and shop/index.html, so both root and /shop
         * URLs can be checked by content.
         */
        fun zip(name: String, text: String) = ZipOutputStream(File(files, name).outputStream()).use {
            for (page in listOf("index.html", "shop/index.html")) {
                it.putNextEntry(ZipEntry(page))
                it.write(text.toByteArray())
            }
        }

        @BeforeClass
        @JvmStatic
        fun console() {
            zip("${APP}_1.0.1.zip", "v1")
            server = ConsoleServer(files)
            System.setProperty("terminal.console.baseUrl", server.url)
        }

        @AfterClass
        @JvmStatic
        fun stop() {
            server.stop()
            System.clearProperty("terminal.console.baseUrl")
        }
    }
}
