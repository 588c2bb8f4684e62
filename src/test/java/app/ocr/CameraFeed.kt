package app.ocr

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Pictures for the virtual camera (codes drawn with ZXing, set through "camera.image") and waits. */
object CameraFeed {
    fun show(text: String?, format: BarcodeFormat = BarcodeFormat.QR_CODE) {
        val w = 400
        val h = 300
        val pixels = IntArray(w * h) { Color.WHITE }
        if (text != null) {
            val m = MultiFormatWriter().encode(text, format, w - 40, h - 40)
            for (y in 0 until m.height) for (x in 0 until m.width) if (m[x, y]) pixels[(y + 20) * w + x + 20] = Color.BLACK
        }
        val file = File.createTempFile("camera", ".png")
        file.outputStream().use { Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("camera.image", file.path)
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until [done] holds (frames come on camera threads in real time). */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(500) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** A finger down on [view], held [ms] on the main looper's clock, then up. */
    fun press(view: View, ms: Long) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle(ms)
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()
    }
}
