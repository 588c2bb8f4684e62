/*
 * Checks that PDA scans reach scan_plugin_pda only while registered, and at most one per parse.
 * After a delivered scan, later scans are dropped until parseFinish. All three calls are answered.
 */
package capture

import com.obreno.pdasdk.PdaUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.call
import testing.idle
import testing.listen

@RunWith(RobolectricTestRunner::class)
class ScanPluginTest {
    @Test
    fun pdaScanReachesDartOncePerParse() {
        val activity = startApp()
        val scans = activity.listen("scan_plugin_pda")
        activity.call("scan_plugin", "register")
        PdaUtil.scan("JT0001")
        PdaUtil.scan("JT0002")
        // JT0002 and the blank scan come before parseFinish, so neither reaches Dart.
        PdaUtil.scan(" ")
        idle()
        assertEquals(listOf("JT0001"), scans)

        activity.call("scan_plugin", "parseFinish")
        PdaUtil.scan("JT0003")
        idle()
        // After unregister, even a finished parse lets no scan through.
        activity.call("scan_plugin", "parseFinish")
        activity.call("scan_plugin", "unregister")
        PdaUtil.scan("JT0004")
        idle()
        assertEquals(listOf("JT0001", "JT0003"), scans)
    }

    @Test
    fun registerUnregisterAndParseFinishAreAnswered() {
        val activity = startApp()
        for (method in listOf("register", "parseFinish", "unregister"))
            assertTrue(method, activity.call("scan_plugin", method).done)
    }
}
