/*
 * Runs JTLog and JTrack inside the Robolectric application. init with prefix p writes day files
 * p_log_yyyyMMdd.xlog under jtAppLog and p_track_ files under jtAppTrack, and deletes old logs.
 * Uploads go to a LogServer whose URL is set before each test. Results are seen through toasts,
 * log lines, the files left on disk and what the server stored. waitFor runs the main looper and
 * sleeps between checks, because uploads finish later.
 */
package com.zenvetix.android.log

import android.app.Application
import android.content.DialogInterface
import android.widget.DatePicker
import androidx.appcompat.app.AlertDialog
import com.obreno.jmsdrive.mexico_car_app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.logserver.LogServer
import testing.idle
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Calendar

/** Logging, tracking and log upload through JTLog/JTrack against the xlog and log server stand-ins. */
@RunWith(RobolectricTestRunner::class)
class JTLogTest {
    companion object {
        /**
         * Started on first use and shared by every test in the class.
         */
        val server by lazy { LogServer(Files.createTempDirectory("logserver").toFile()) }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val logDir get() = File(app.filesDir, "jtAppLog")

    /**
     * The date offset days from today in the log-name format. For example, -1 gives yesterday.
     */
    private fun day(offset: Int): String =
        SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().apply { add(Calendar.DATE, offset) }.time)

    /**
     * Creates that day's log holding one line naming the day, making the folder first if needed.
     */
    private fun logFile(offset: Int) =
        File(logDir.apply { mkdirs() }, "p_log_${day(offset)}.xlog").apply { writeText("line of ${day(offset)}") }

    /**
     * The app key is this process's name, which lets init go ahead. A different key stops it, as
     * initInAnotherProcessStops shows.
     */
    private fun init() = JTLog.init(app, LogConfig(namePrefix = "p"), LogPublicField(app_key = Application.getProcessName()))

    private fun waitFor(what: () -> Boolean) {
        // Up to 500 rounds of 20 ms plus looper work, about 10 s, before failing.
        repeat(500) { if (what()) return; idle(); Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Before
    fun pointAtServer() {
        System.setProperty("log.upload.baseUrl", server.url)
        JTLog.setEnv(2) // a new upload engine reads the setting
    }

    @Test
    fun initLogsToDayFileAndDeletesExpired() {
        // A 7-day-old log must be deleted after init, while a 6-day-old one stays.
        val expired = logFile(-7)
        val kept = logFile(-6)
        init()
        JTLog.d("TagD", "debug %d", 1)
        JTLog.w("TagW", "warn")
        JTLog.printErrStackTrace("TagE", IllegalStateException("boom"), "failed")
        // Flushes synchronously so the day file can be read at once.
        JTLog.appenderFlushSync()
        val text = File(logDir, "p_log_${day(0)}.xlog").readText()
        assertTrue(text, text.contains("[D]") && text.contains("[TagD] debug 1"))
        assertTrue(text, text.contains("[W]") && text.contains("[TagW] warn"))
        // The exception text follows the message after two spaces.
        assertTrue(text, text.contains("[TagE] failed  java.lang.IllegalStateException: boom"))
        waitFor { !expired.exists() }
        assertTrue(kept.exists())
    }

    @Test
    fun trackEventsGoToTrackFolder() {
        init()
        JTrack.onEvent("click", "button ok")
        val text = File(app.filesDir, "jtAppTrack/p_track_${day(0)}.xlog").readText()
        assertTrue(text, text.contains("[click] button ok"))
        // A track event goes only to the track file, never to the day log.
        assertFalse(File(logDir, "p_log_${day(0)}.xlog").readText().contains("button ok"))
    }

    @Test
    fun uploadsByDateAllButTodayAllAndSingleFile() {
        init()
        val older = logFile(-2)
        val picked = logFile(-1)
        val other = File(logDir, "notes_${day(-1)}.txt").apply { writeText("x") }
        // A forced upload by date sends only that day's p_log file. The older log and the non-log
        // file in the same folder remain.
        JTLog.upload(app, uploadDate = day(-1), isForce = true)
        waitFor { toast() == "${picked.name} 日志文件信息提交到elk成功" }
        // The server stores the upload under collect/ with the file's own name, and the local file
        // is deleted.
        assertEquals("line of ${day(-1)}", server.stored("collect/${picked.name}").readText())
        assertFalse(picked.exists())
        assertTrue(older.exists() && other.exists())

        JTLog.i("T", "today")
        // Without arguments today's file stays. isJustToday = false sends it too.
        JTLog.upload(app)
        waitFor { !older.exists() }
        assertTrue(File(logDir, "p_log_${day(0)}.xlog").exists())
        JTLog.upload(app, isJustToday = false)
        waitFor { !File(logDir, "p_log_${day(0)}.xlog").exists() }
        assertTrue(server.stored("collect/p_log_${day(0)}.xlog").readText().contains("[T] today"))

        val single = File(app.filesDir, "crash.log").apply { writeText("crash") }
        // A single-file upload lists that one path, sets parseLogFileSwitch and carries the app
        // key from init in commonParam.
        JTLog.upload(single)
        waitFor { !single.exists() }
        val report = server.elkReports.last()
        assertEquals(listOf("collect/crash.log"), report["filePaths"])
        assertEquals(true, report["parseLogFileSwitch"])
        assertTrue(report["commonParam"].toString().contains(Application.getProcessName()))
    }

    @Test
    fun singleUploadKeepsFileWhenAsked() {
        init()
        val kept = File(app.filesDir, "track.log").apply { writeText("track") }
        // Passing false keeps the file. Success then appears only as a JTLog log line.
        JTLog.upload(kept, false)
        waitFor { ShadowLog.getLogsForTag("JTLog").any { it.msg == "track.log 日志文件信息提交到elk成功" } }
        assertEquals("track", server.stored("collect/track.log").readText())
        assertTrue(kept.exists())
    }

    @Test
    fun loggingGoesOnAfterTodaysFileIsUploaded() {
        init()
        val today = File(logDir, "p_log_${day(0)}.xlog")
        JTLog.i("T", "before upload")
        JTLog.upload(app, isJustToday = false)
        // The upload deletes today's file, and the next line must recreate it.
        waitFor { !today.exists() }
        JTLog.i("T", "after upload")
        assertTrue(today.readText().contains("[T] after upload"))
    }

    @Test
    fun nothingToSendMessages() {
        // Three different toasts: one before init for a folder that does not exist, one when only
        // today's file exists, and one naming a date that has no file.
        JTLog.upload(app, isForce = true, directoryName = "none")
        assertEquals("无日志文件", toast())
        init()
        JTLog.i("T", "today only")
        JTLog.upload(app, isForce = true)
        assertEquals("没有可上传的文件", toast())
        JTLog.upload(app, uploadDate = day(-3), isForce = true)
        assertEquals("此日期【${day(-3)}】没有日志文件", toast())
    }

    @Test
    fun datePickerUploadsPickedDay() {
        init()
        val picked = logFile(-3)
        val kept = logFile(-2)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        JTLog.selectDateUpload(activity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val cal = Calendar.getInstance().apply { add(Calendar.DATE, -3) }
        // The picker is set to three days ago and confirmed, so only that day's file is sent.
        dialog.findViewById<DatePicker>(R.id.datePicker)!!.updateDate(cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH])
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { toast() == "${picked.name} 日志文件信息提交到elk成功" }
        assertFalse(picked.exists())
        assertTrue(kept.exists())
    }

    @Test
    fun initInAnotherProcessStops() {
        // With an app key that is not this process, init stops. JTLog keeps no reference to this
        // app and writes no log or track files.
        JTLog.init(app, LogConfig(namePrefix = "q"), LogPublicField(app_key = "other.process"))
        JTLog.e("Other", "console line")
        JTLog.appenderFlushSync()
        assertNotSame(app, JTLog.application)
        assertFalse(File(logDir, "q_log_${day(0)}.xlog").exists() || File(app.filesDir, "jtAppTrack").exists())
    }

    @Test
    fun refusedSignedUrlKeepsFile() {
        init()
        val file = logFile(-4)
        // The space is removed so no upload address can be given, and it is put back in finally
        // for later tests.
        val space = server.spaces.remove("yl-platform-system")!!
        try {
            JTLog.upload(app, uploadDate = day(-4), isForce = true)
            waitFor { toast() == "${file.name} 日志文件获取上传地址失败" }
            assertTrue(file.exists())
        } finally {
            server.spaces["yl-platform-system"] = space
        }
    }
}
