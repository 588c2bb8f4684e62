/*
 * Checks the update dialog flow against the console server through ConsoleTest's helpers. newest
 * sets the strategy code, and optionally the link, for what the console offers. check runs
 * manager.checkUpdate and waits for its completion callback, after which the dialog's views are
 * read or clicked. Outcomes are read from started intents, toasts, shared preferences and the
 * download database.
 */
package com.zenvetix.android.update

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.zenvetix.android.download.DownloadManager
import com.zenvetix.android.download.db.DbHolder
import com.zenvetix.android.update.bean.ReqVersionBean
import com.zenvetix.android.update.enum_.PlanBEnum
import com.zenvetix.android.update.update.AppUpdateOpenBrowserDialog
import com.zenvetix.android.update.utils.DownLoadFileUtil
import com.zenvetix.android.update.utils.SpUtils
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.idle

@RunWith(RobolectricTestRunner::class)
class AppUpdateDialogTest : ConsoleTest() {

    /**
     * Returns only after the completion callback has run, so the dialog or toast outcome can be
     * checked right away.
     */
    private fun check(byUser: Boolean) {
        var done = false
        manager.checkUpdate(activity, ReqVersionBean(versionCode = "V1.1.1"), byUser) { done = true }
        await { done }
    }

    /**
     * Throws if no update dialog is shown or the view is missing, failing the test at that point.
     */
    private fun view(id: Int): View = updateDialog()!!.findViewById<View>(id)!!

    private fun tapUpdate() = view(R.id.btnUpdate).performClick()

    @Test
    fun updateDownloadsWithProgressThenInstalls() {
        check(byUser = true)
        tapUpdate()
        await { shadowOf(activity).peekNextStartedActivity() != null }
        // The install intent opens the APK through the app's FileProvider authority, after
        // progress reached 100 and the button switched to the install label.
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.obreno.jmsdrive.mexico_car_app.fileprovider", install.data!!.authority)
        assertEquals("100", (view(R.id.tvProgress) as TextView).text)
        assertEquals("Install now", (view(R.id.btnUpdate) as TextView).text)
    }

    @Test
    fun dismissStopsTheDownloadSoNothingIsInstalled() {
        // Port 0 picks a free port; the socket accepts but sends nothing until the dialog is
        // dismissed, so the download is in flight when the dialog goes away.
        val silent = ServerSocket(0)
        newest("1", "http://127.0.0.1:${silent.localPort}/app.apk")
        check(byUser = true)
        tapUpdate()
        silent.accept().use { socket ->
            dismiss()
            // the APK arrives after the dialog has gone; the app closes the connection when it is done
            val apk = File("stubs/start/stubs/console/files/mexico_car_app_V1.2.0.apk").readBytes()
            socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${apk.size}\r\nConnection: close\r\n\r\n".toByteArray() + apk)
            // Reading to end of stream waits for the app to close its side, so the download has
            // ended before the checks.
            socket.getInputStream().readBytes()
        }
        silent.close()
        // The sleep and idle give any late completion the chance to post and start an install
        // before the check.
        Thread.sleep(200)
        idle()
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun forcedUpdateHidesCancel() {
        // With strategy "0" and no user request, the dialog still shows but without a cancel
        // button.
        newest("0")
        check(byUser = false)
        assertEquals(View.GONE, view(R.id.btnCancel).visibility)
    }

    @Test
    fun weakPromptOffersSkipAndShowsOnceADay() {
        newest("2")
        // the check on start showed today's weak prompt already
        activity.getSharedPreferences("update_sp", 0).edit().clear().commit()
        check(byUser = false)
        assertEquals(View.VISIBLE, view(R.id.llSkip).visibility)
        // Ticking skip and then cancelling stores a skip record keyed by the version name "V1.2.0"
        // in the same preferences.
        view(R.id.llSkip).performClick()
        view(R.id.btnCancel).performClick()
        assertNull(updateDialog())
        assertTrue(SpUtils.getSkipVersion("V1.2.0"))
        // without the skip-version record, today's record alone keeps the weak prompt away
        activity.getSharedPreferences("update_sp", 0).edit().remove("V1.2.0").commit()
        check(byUser = false)
        assertNull(updateDialog())
    }

    @Test
    fun noPromptStrategyShowsNothing() {
        newest("3")
        check(byUser = false)
        assertNull(updateDialog())
    }

    @Test
    fun silentDownloadThenDialogOffersInstall() {
        newest("4")
        check(byUser = false)
        assertNull(updateDialog())
        val link = server.url + "files/mexico_car_app_V1.2.0.apk"
        // With strategy "4" the check shows nothing and downloads into the silent file; the
        // download id is the digest of the link plus the file path, which is how its database row
        // is found.
        val file = DownLoadFileUtil.getSilentFile(activity, "jt_MEXICO_driver", "V1.2.0")
        val id = DownloadManager.digest(link + file.absolutePath)
        // The download is done when the recorded size is non-zero and the download position equals
        // it.
        await { DbHolder(activity).getFileInfo(id)?.let { it.size > 0 && it.downloadLocation == it.size } == true }
        // A user check then offers the downloaded file: the silent hint shows, and tapping install
        // starts the install intent at once.
        check(byUser = true)
        assertEquals(View.VISIBLE, view(R.id.tvSilentHint).visibility)
        assertEquals("Install now", (view(R.id.btnUpdate) as TextView).text)
        tapUpdate()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun failedDownloadGivesToastOrBrowserDialog() {
        // A missing file gives a 404 reported in a toast; once downFailOpenBrowser is DIALOG_HINT,
        // the same failure opens the browser dialog instead.
        newest("1", "files/missing.apk")
        check(byUser = true)
        tapUpdate()
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("download failed, http code 404", ShadowToast.getTextOfLatestToast())

        dismiss()
        manager.options.downFailOpenBrowser = PlanBEnum.DIALOG_HINT
        check(byUser = true)
        tapUpdate()
        await { ShadowDialog.getLatestDialog() is AppUpdateOpenBrowserDialog }
    }

    @Test
    fun marketLinkOpensStoreAndBadLinkGivesToast() {
        // A market: link is handed to the store app, while a link that is not an APK is refused
        // with a toast.
        newest("1", "market://details?id=com.obreno.jmsdrive.mexico_car_app")
        check(byUser = true)
        tapUpdate()
        assertEquals("com.android.vending", shadowOf(activity).nextStartedActivity.`package`)

        dismiss()
        newest("1", "https://example.com/app.txt")
        check(byUser = true)
        tapUpdate()
        assertEquals("The download link is invalid", ShadowToast.getTextOfLatestToast())
    }
}
