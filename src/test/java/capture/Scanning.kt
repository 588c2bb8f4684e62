package capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.obreno.jmsdrive.mexico_car_app.MainActivity
import io.flutter.embedding.android.FlutterFragmentActivity
import org.robolectric.Robolectric
import testing.idle
import java.io.File

/** The app started as the manifest says (App, then MainActivity registering every plugin). */
fun startApp(): FlutterFragmentActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Runs the main looper until [done] holds, for [ms] at most (camera and decoders have their own threads). */
fun waitFor(ms: Long = 15_000, done: () -> Boolean): Boolean {
    repeat((ms / 100).toInt()) { idle(); if (done()) return true; Thread.sleep(100) }
    return done()
}

/** Points the virtual camera at [picture]. */
fun camera(picture: File) = System.setProperty("camera.image", picture.path)

/** A white picture with a code drawn by ZXing at the top, and [lines] of printed text below it. */
fun picture(format: BarcodeFormat? = null, code: String = "", vararg lines: String): File {
    val bitmap = Bitmap.createBitmap(640, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    if (format != null) {
        val h = if (format == BarcodeFormat.QR_CODE) 360 else 160
        val matrix = MultiFormatWriter().encode(code, format, 480, h)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width)
            if (matrix[x, y]) bitmap.setPixel(80 + x, 40 + y, Color.BLACK)
    }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 48f }
    lines.forEachIndexed { i, line -> Canvas(bitmap).drawText(line, 60f, 520f + 70 * i, paint) }
    return File.createTempFile("picture", ".png").apply {
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        deleteOnExit()
    }
}
