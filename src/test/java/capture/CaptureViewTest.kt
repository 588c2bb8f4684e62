/*
 * Exercises the jt_photoView view created with id 2 and needCompression off, with the camera
 * showing a QR picture. It is controlled through captureController_2, which is opened before each
 * test. capture sends a call, waits for the answer and returns the reply map. The tests fix these
 * points: only the exact text "true" asks capture to decode, captureAnalysis keeps a single photo
 * for its single reply, and pictureAnalysis reads the code from a saved file.
 */
package capture

import com.google.zxing.BarcodeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testing.Reply
import testing.call
import testing.idle
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureViewTest {
    /**
     * The same picture is shown by the camera and later read back from its path by
     * pictureAnalysis.
     */
    private val qr = picture(BarcodeFormat.QR_CODE, "QR-PHOTO")
    private val activity = startApp().also {
        camera(qr)
        it.createPlatformView("jt_photoView", 2, mapOf("needCompression" to false))
        // Runs the queued main-looper work so the view creation is processed before its channel is
        // called.
        idle()
        it.call("captureController_2", "open", "true")
    }

    private fun capture(method: String, args: Any?): Map<*, *> =
        activity.call("captureController_2", method, args).also { r -> waitFor { r.done } }.value as Map<*, *>

    @Test
    fun captureGivesPhotoPathWithOrWithoutCodeAndPictureAnalysisReadsTheCode() {
        val withCode = capture("capture", "true")
        assertEquals("QR-PHOTO", withCode["result"])
        assertTrue(File(withCode["path"] as String).length() > 0)

        val plain = capture("capture", "false")
        assertNull(plain["result"])
        assertTrue(File(plain["path"] as String).length() > 0)

        val analysis: Reply = activity.call("captureController_2", "pictureAnalysis", qr.path)
        waitFor { analysis.done }
        assertEquals("QR-PHOTO", analysis.value)
    }

    @Test
    fun onlyTheExactTextTrueAsksForTheCode() {
        // "TRUE" is not taken as true, so no code comes back.
        assertNull(capture("capture", "TRUE")["result"])
        assertEquals("QR-PHOTO", capture("captureAnalysis", "true")["result"])
    }

    @Test
    fun captureAnalysisSavesOnePhotoForItsOneReply() {
        val photo = File(capture("captureAnalysis", "true")["path"] as String)
        // Waits 1.5 s for any late extra save. Then exactly one file starting with the code and an
        // underscore may be present.
        waitFor(1500) { false }
        assertEquals(listOf(photo.name), photo.parentFile!!.list()!!.filter { it.startsWith("QR-PHOTO_") })
    }

    @Test
    fun torchSplashOpenAndCloseCallsAreAnswered() {
        assertTrue(activity.call("captureController_2", "enableTorch", "true").done)
        assertTrue(activity.call("captureController_2", "needSplash", "true").done)
        assertTrue(activity.call("captureController_2", "close").done)
        assertTrue(activity.call("captureController_2", "open", "true").done)
    }
}
