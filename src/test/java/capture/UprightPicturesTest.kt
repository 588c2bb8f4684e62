/*
 * Points the virtual camera at a landscape picture and checks the pictures saved by the photo
 * view, the scan view and the waybill view. The three views are created in turn with ids 1, 2 and
 * 3, and the first two are disposed before the next view is created. assertUpright tells an
 * upright picture from a turned or flipped one by its size and by where the red mark lands.
 */
package capture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testing.call
import testing.idle
import testing.listen
import java.io.File

/** Frames come as a phone's back sensor gives them; what the views save is the picture, upright. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UprightPicturesTest {
    /** 800x400, a red mark at the top left and a Code 128 below the middle. */
    private val landscape = File.createTempFile("landscape", ".png").apply {
        // The red square covers 10 to 89 on both axes, so the probe at (50,50) falls inside it.
        val bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        for (y in 0 until 80) for (x in 0 until 80) bitmap.setPixel(10 + x, 10 + y, Color.RED)
        val code = MultiFormatWriter().encode("UPRIGHT", BarcodeFormat.CODE_128, 500, 120)
        // The code spans x 150 to 649 and y 250 to 369, below the middle of the 400-pixel height
        // and clear of the mark.
        for (y in 0 until 120) for (x in 0 until 500) if (code[x, y]) bitmap.setPixel(150 + x, 250 + y, Color.BLACK)
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        deleteOnExit()
    }

    private fun assertUpright(what: String, bitmap: Bitmap) {
        // A quarter turn would come back as 400x800.
        assertEquals(what, 800 to 400, bitmap.width to bitmap.height)
        val mark = bitmap.getPixel(50, 50)
        assertTrue(what, Color.red(mark) > 180 && Color.green(mark) < 100)
        // The other corners must be light (green above 180); a mirrored picture would put red at
        // (750,50), and a vertically flipped one would put it at (50,350).
        assertTrue(what, Color.green(bitmap.getPixel(750, 50)) > 180 && Color.green(bitmap.getPixel(50, 350)) > 180)
    }

    @Test
    fun photoScanAndWaybillBitmapsOfLandscapePictureAreUpright() {
        camera(landscape)
        val activity = startApp()

        activity.createPlatformView("jt_photoView", 1, mapOf("needCompression" to false))
        idle()
        activity.call("captureController_1", "open", "true")
        // capture with 'false' returns only the photo path, without decoding.
        val photo = activity.call("captureController_1", "capture", "false").also { r -> waitFor { r.done } }.value as Map<*, *>
        assertUpright("photo", BitmapFactory.decodeFile(photo["path"] as String))
        activity.flutterEngine.platformViewRegistry.dispose(1)

        activity.createPlatformView("jt_scanView", 2, null)
        idle()
        val scans = activity.listen("scanResult_2")
        // takeBitmap 'true' makes the scan result carry the picture bytes decoded below.
        activity.call("scanController_2", "takeBitmap", "true")
        activity.call("scanController_2", "startScan")
        assertTrue(waitFor { scans.isNotEmpty() })
        val bytes = (scans[0] as Map<*, *>)["bitmap"] as ByteArray
        assertUpright("scan", BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        activity.flutterEngine.platformViewRegistry.dispose(2)

        activity.createPlatformView("jt_scanObjView", 3, null)
        idle()
        val waybill = activity.call("scanObjController_3", "captureAnalysis").also { r -> waitFor { r.done } }.value as Map<*, *>
        assertUpright("waybill", BitmapFactory.decodeFile(waybill["bitmap"] as String))
    }
}
