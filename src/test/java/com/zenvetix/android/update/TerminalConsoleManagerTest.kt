/*
 * Calls each query of the update manager against the console server and checks the parsed beans,
 * the stored submissions, the request signing and the failure codes. ask wraps a callback and
 * waits until it answers, turning a failure into the string "failed <code> <message>" so each
 * assertion compares one value. Update checks are also driven as Dart would drive them, through
 * activity.call on "flutter.call", whose reply exposes done and value.
 */
package com.zenvetix.android.update

import android.widget.TextView
import com.zenvetix.android.update.bean.AdsBean
import com.zenvetix.android.update.bean.AnnouncementBean
import com.zenvetix.android.update.bean.AppInfoListResult
import com.zenvetix.android.update.bean.ConsultativeBean
import com.zenvetix.android.update.bean.ConsultativeDetailBean
import com.zenvetix.android.update.bean.ConsultativeRecordReq
import com.zenvetix.android.update.bean.DocumentDetailBean
import com.zenvetix.android.update.bean.DocumentListBean
import com.zenvetix.android.update.bean.HistoryVersionBean
import com.zenvetix.android.update.bean.InterveneConfigBean
import com.zenvetix.android.update.bean.SplashPageBean
import com.zenvetix.android.update.bean.UpdateOptionReq
import com.zenvetix.android.update.bean.VersionBean
import com.zenvetix.android.update.http.TerminalHttpPageResult
import com.zenvetix.android.update.utils.SpUtils
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import testing.call

@RunWith(RobolectricTestRunner::class)
class TerminalConsoleManagerTest : ConsoleTest() {

    /** Calls [block] with a callback and waits for its answer: the bean, or "failed code msg". */
    private fun <T> ask(block: (AbsTerminalHttpCallback<T>) -> Unit): Any? {
        // Unit marks "no answer yet", since a successful answer may itself be null, as with the
        // operation record call below.
        var result: Any? = Unit
        block(object : AbsTerminalHttpCallback<T>() {
            override fun onSuccess(t: T) { result = t }
            override fun onFailed(code: Int?, message: String?) { result = "failed $code $message" }
        })
        await { result != Unit }
        return result
    }

    /** Dart asks "CheckUpdateOnly" and gets the reply. */
    private fun checkOnly() = activity.call("flutter.call", "CheckUpdateOnly").also { r -> await { r.done } }.value

    @Test
    fun userCheckShowsDialogOrNewestToast() {
        newest("3")
        // The call is done at once; the dialog follows later and shows the offered V1.2.0.
        assertTrue(activity.call("flutter.call", "CheckUpdate").done)
        await { updateDialog() != null }
        assertEquals("V1.2.0", updateDialog()!!.findViewById<TextView>(R.id.tvVersion)!!.text)

        dismiss()
        // With V1.1.1 offered, the check reports the newest version in a toast and shows no
        // dialog.
        newest("1", name = "V1.1.1")
        activity.call("flutter.call", "CheckUpdate")
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Already the newest version", ShadowToast.getTextOfLatestToast())
        assertNull(updateDialog())
    }

    @Test
    fun checkOnlyAnswersByStrategyAndSkip() {
        // Traced in order: the first check answers true, strategy "3" answers false, "2" answers
        // true until V1.2.0 is saved as skipped, and an offered V1.1.1 answers false.
        assertEquals(true, checkOnly())
        newest("3")
        assertEquals(false, checkOnly())
        newest("2")
        assertEquals(true, checkOnly())
        SpUtils.saveSkipVersion("V1.2.0")
        assertEquals(false, checkOnly())
        newest("1", name = "V1.1.1")
        assertEquals(false, checkOnly())
    }

    @Test
    fun queriesGiveBeans() {
        assertEquals("Maintenance", (ask<List<AnnouncementBean>> { manager.getAnnouncementInfoByCode(activity, it) } as List<AnnouncementBean>)[0].announcementTitle)
        assertEquals("/promo", (ask<AdsBean> { manager.getAppAdList(activity, "home_banner", it) } as AdsBean).advertisingFigures!![0].jumpPath)
        assertEquals("3", (ask<SplashPageBean> { manager.getStartPageInfo(activity, it) } as SplashPageBean).showTime)
        assertEquals(server.url + "files/mexico_car_app_V1.2.0.apk", (ask<VersionBean> { manager.getDownloadUrl(activity, it) } as VersionBean).downloadLink)
        val apps = (ask<AppInfoListResult> { manager.queryAppList(activity, listener = it) } as AppInfoListResult).applications!!
        assertEquals(listOf("h5_waybill"), apps.map { it.applicationCode })
        assertEquals(listOf("C001", "C002"), (ask<List<ConsultativeDetailBean>> { manager.queryConsultativeByProductCode(activity, it) } as List<ConsultativeDetailBean>).map { it.consultativeCode })
        assertEquals("Fuel saving", (ask<ConsultativeBean> { manager.queryConsultativeByCode(activity, "C002", it) } as ConsultativeBean).consultativeName)
        assertEquals("Driver guide", (ask<List<DocumentListBean>> { manager.queryDocumentList(activity, it) } as List<DocumentListBean>)[0].documentName)
        assertEquals("Login", (ask<DocumentDetailBean> { manager.queryDocumentDetail(activity, "D001", it) } as DocumentDetailBean).catalogueInfos!![0].contents!![0].contentName)
        assertEquals(1, (ask<InterveneConfigBean> { manager.queryInterveneConfigList(activity, listener = it) } as InterveneConfigBean).list!!.size)
        // An interveneVersion of 3 gets an empty list, where the default call gets one entry.
        assertEquals(0, (ask<InterveneConfigBean> { manager.queryInterveneConfigList(activity, interveneVersion = 3, listener = it) } as InterveneConfigBean).list!!.size)
        // versionHistory(activity, 1, 2) returns V1.3.0 then V1.2.0 and reports 2 pages; gray
        // level strategy "2" narrows the records to V1.3.0.
        val page = ask<TerminalHttpPageResult<HistoryVersionBean>> { manager.versionHistory(activity, 1, 2, listener = it) } as TerminalHttpPageResult<HistoryVersionBean>
        assertEquals(listOf("V1.3.0", "V1.2.0"), page.records.map { it.versionCode })
        assertEquals(2, page.pages)
        val gray = ask<TerminalHttpPageResult<HistoryVersionBean>> { manager.versionHistory(activity, req = UpdateOptionReq(grayLevelStrategy = "2"), listener = it) } as TerminalHttpPageResult<HistoryVersionBean>
        assertEquals(listOf("V1.3.0"), gray.records.map { it.versionCode })
    }

    @Test
    fun submissionsAreStored() {
        // The feedback call answers true, and the server keeps the posted body so its
        // problemDetail can be read back.
        assertEquals(true, ask<Boolean> { manager.saveProblemFeedback(activity, "crash", "u1", "2026-12-17 10:00:00", "Scan", "Camera black", it) })
        assertEquals("Camera black", server.feedback.single()["problemDetail"])
        // The answer here is not checked; only the stored record is.
        ask<Any?> { manager.saveConsultativeOperationRecord(activity, listOf(ConsultativeRecordReq("Safe driving", "2026-12-17", "C001", "read")), it) }
        assertEquals("C001", server.operationRecords.single()["consultativeCode"])
    }

    @Test
    fun requestsCarrySignedHeaders() {
        ask<SplashPageBean> { manager.getStartPageInfo(activity, it) }
        // server.last gives the last request to that path, and its second and third parts are the
        // headers and the parsed body.
        val (_, headers, body) = server.last("startPage/getStartPageInfo")
        assertEquals("YOUR_SERVICE_KEY", headers["appkey"])
        assertEquals(mapOf("applicationCode" to "YOUR_APP_SECRET"), body)
        // The expected tmpsign is the upper-case hex MD5 of the body written as
        // {applicationCode:<secret>}, then &ts= with the request's ts header, then &signKey= with
        // the service secret; for example, the bytes 0x0a 0xff become "0AFF".
        val plain = "{applicationCode:YOUR_APP_SECRET}&ts=${headers["ts"]}&signKey=YOUR_SERVICE_SECRET"
        val md5 = MessageDigest.getInstance("MD5").digest(plain.toByteArray()).joinToString("") { "%02X".format(it) }
        assertEquals(md5, headers["tmpsign"])
    }

    @Test
    fun failuresGiveCodes() {
        // A wrong secret gives the server's 401 sign error, and a stopped server gives -1001, read
        // as the second word of the failure string.
        manager.options.appSecret = "wrong"
        assertEquals("failed 401 sign error", ask<SplashPageBean> { manager.getStartPageInfo(activity, it) })
        server.stop()
        assertEquals(-1001, (ask<SplashPageBean> { manager.getStartPageInfo(activity, it) } as String).split(" ")[1].toInt())
        // Names under .invalid do not resolve, so the call fails with -4 and an UnknownHost
        // message.
        System.setProperty("terminal.console.baseUrl", "http://console.invalid/")
        assertEquals("failed -4 Network error,UnknownHost", ask<SplashPageBean> { manager.getStartPageInfo(activity, it) })
    }
}
