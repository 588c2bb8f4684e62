/*
 * Tests the OcrFaceOverlay inside the jt_scanView platform view with a picture that holds no code.
 * overlay searches the view tree depth first and returns the first OcrFaceOverlay it finds.
 * redPixels draws the overlay into a new bitmap and counts pixels with red above 200 and green
 * below 80. The test checks that a tap draws red that is gone after 700 ms, and that warnText
 * keeps its text between 1900 and 2100 ms.
 */
package com.obreno.ocr.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.ocr.CameraFeed
import com.obreno.jmsdrive.mexico_car_app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testing.call

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrFaceOverlayTest {
    private fun View.overlay(): OcrFaceOverlay? =
        this as? OcrFaceOverlay ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).overlay() } }

    private fun OcrFaceOverlay.redPixels(): Int {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
            .count { Color.red(it) > 200 && Color.green(it) < 80 }
    }

    @Test
    fun tapFocusesWithARingAndAWarningClearsAfterTwoSeconds() {
        CameraFeed.show(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val overlay = activity.createPlatformView("jt_scanView", 5, null).view.overlay()!!
        // Without an explicit layout the width and height would be zero, which Bitmap.createBitmap
        // rejects inside redPixels.
        overlay.layout(0, 0, 400, 600)
        activity.call("scanController_5", "startScan")
        CameraFeed.waitFor("the camera") { overlay.openCamera }
        CameraFeed.idle(100)
        assertEquals(0, overlay.redPixels())

        val t = android.os.SystemClock.uptimeMillis()
        // A tap at the centre of the 400x600 layout.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200f, 300f, 0))
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200f, 300f, 0))
        assertTrue(overlay.redPixels() > 0)
        // After 700 ms on the looper clock the red drawing is gone.
        CameraFeed.idle(700)
        assertEquals(0, overlay.redPixels())

        activity.call("scanController_5", "warnText", "Hold still")
        // Probing at 1900 ms and then at 2100 ms brackets a two-second lifetime for the warning.
        CameraFeed.idle(1900)
        assertEquals("Hold still", overlay.warnStr)
        CameraFeed.idle(200)
        assertNull(overlay.warnStr)
    }
}
