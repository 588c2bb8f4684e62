/*
 * Drives the jt_scanObjView view with id 3 through scanObjController_3. The camera shows a
 * CODE_128 label with two text lines, and text parsing is switched on. analyse sends a call, waits
 * for its answer and returns the reply map. The tests check the keys from camera and file
 * analysis, the empty result after the parse limit, the error for a file that is no picture, and
 * that every setter is answered.
 */
package capture

import com.google.zxing.BarcodeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testing.call
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanObjPlatformViewTest {
    private val label = picture(BarcodeFormat.CODE_128, "JT0030", "FRAGILE", "HANDLE WITH CARE")
    private val activity = startApp().also {
        camera(label)
        it.createPlatformView("jt_scanObjView", 3, null)
        it.call("scanObjController_3", "openTextParse", "true")
    }

    private fun analyse(method: String, args: Any? = null): Map<*, *> =
        activity.call("scanObjController_3", method, args).also { r -> waitFor { r.done } }.value as Map<*, *>

    @Test
    fun waybillFromCameraAndFromFileGivesCodeBitmapAndText() {
        // The camera result gives the code both as code and as barCodeList, and saves a bitmap
        // whose name starts with the code and an underscore.
        val captured = analyse("captureAnalysis")
        assertEquals("JT0030", captured["code"])
        assertEquals("JT0030", captured["barCodeList"])
        assertTrue(File(captured["bitmap"] as String).name.startsWith("JT0030_"))
        assertTrue(captured["textList"].toString().contains("FRAGILE"))

        val file = analyse("fileAnalysis", label.path)
        assertEquals("JT0030", file["code"])
        // File analysis returns the given path itself as bitmap.
        assertEquals(label.path, file["bitmap"])
        assertTrue(file["textList"].toString().contains("HANDLE WITH CARE"))
    }

    @Test
    fun pictureWithoutCodeEndsAfterMaxParseCount() {
        camera(picture(null, "", "FRAGILE"))
        // With no code to find and a limit of 3 parses, the reply has no code key, its bitmap file
        // starts with empty_, and the text is still read.
        activity.call("scanObjController_3", "setMaxParseCount", "3")
        val empty = analyse("captureAnalysis")
        assertFalse(empty.containsKey("code"))
        assertTrue(File(empty["bitmap"] as String).name.startsWith("empty_"))
        assertTrue(empty["textList"].toString().contains("FRAGILE"))
    }

    @Test
    fun fileThatIsNoPictureGetsAnError() {
        val note = File.createTempFile("note", ".txt").apply { writeText("no picture"); deleteOnExit() }
        val reply = activity.call("scanObjController_3", "fileAnalysis", note.path)
        // A text file must be answered with an error within 3 s.
        assertTrue(waitFor(3000) { reply.done })
        assertNotNull(reply.error)
    }

    @Test
    fun setterCallsAreAnsweredAndUnknownOnesNotImplemented() {
        // Each setter gets "true". Only the answer is checked, not its effect.
        for (method in listOf("needSplash", "open", "close", "enableTorch", "setMaxParseCount", "resetEmptyParse", "openTextParse",
                "setScanConfig", "startScanAnalysis", "parseFinish", "setReturnObjWhenWaybillEmpty"))
            assertTrue(method, activity.call("scanObjController_3", method, "true").done)
        assertTrue(activity.call("scanObjController_3", "noSuchMethod").notImplemented)
    }
}
