/*
 * Checks the jt_scanView view with id 1. A QR picture on the camera gives exactly one scanResult_1
 * event, with the code and non-empty frame bytes. A second event comes only after stopScan and
 * startScan. Four controller calls are each answered.
 */
package capture

import com.google.zxing.BarcodeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testing.call
import testing.listen

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanPlatformViewTest {
    @Test
    fun qrCodeFromCameraGivesOneResultUntilScanStartsAgain() {
        camera(picture(BarcodeFormat.QR_CODE, "QR-SCAN"))
        val activity = startApp()
        activity.createPlatformView("jt_scanView", 1, null)
        val results = activity.listen("scanResult_1")
        // takeBitmap is set before startScan, so the result carries bitmap bytes.
        activity.call("scanController_1", "takeBitmap", "true")
        activity.call("scanController_1", "startScan")

        assertTrue(waitFor { results.isNotEmpty() })
        val result = results[0] as Map<*, *>
        assertEquals("QR-SCAN", result["code"])
        assertTrue((result["bitmap"] as ByteArray).isNotEmpty())
        // With the same QR still in view for 2.5 s, no second result may arrive.
        waitFor(2500) { false }
        assertEquals(1, results.size)

        activity.call("scanController_1", "stopScan")
        // Restarting lets exactly one more result through from the same picture.
        activity.call("scanController_1", "startScan")
        assertTrue(waitFor { results.size == 2 })
    }

    @Test
    fun handledCallsAreAnswered() {
        val activity = startApp()
        activity.createPlatformView("jt_scanView", 1, null)
        for (method in listOf("startScan", "enableTorch", "parseFinish", "stopScan"))
            assertTrue(method, activity.call("scanController_1", method, "true").done)
    }
}
