/*
 * Runs CameraOcrManager on a Robolectric activity with native graphics. CameraFeed supplies the
 * pictures, and the results arrive in the LiveData the manager posts to. open creates a manager on
 * a fresh PreviewView, sets the OCR type on the default options, opens the camera and waits until
 * the preview has drawn a frame. The tests check barcode and QR decoding, an error callback that
 * stays silent, the name recognize gives a saved photo, and that release ends the threads
 * recognize answered on.
 */
package app.ocr

import androidx.camera.view.PreviewView
import androidx.lifecycle.MutableLiveData
import com.google.zxing.BarcodeFormat
import com.obreno.jmsdrive.mexico_car_app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraOcrManagerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Every manager in a test posts here. The tests read its value directly while waiting.
     */
    private val results = MutableLiveData<OcrResult>()

    private fun open(type: CameraOcrManager.OcrType): CameraOcrManager {
        val preview = PreviewView(activity)
        return CameraOcrManager(activity, results, preview).apply {
            ocrOption = getCameraOptionDefault().apply { ocrType = type }
            openCamera()
            // Frames are flowing once the preview can return a bitmap.
            CameraFeed.waitFor("the camera") { preview.bitmap != null }
        }
    }

    @Test
    fun analyzersDecodeCameraFrames() {
        CameraFeed.show("JT-42", BarcodeFormat.CODE_128)
        open(CameraOcrManager.OcrType.BARCODE)
        CameraFeed.waitFor("a barcode") { results.value != null }
        assertEquals("JT-42", results.value!!.barcodes!![0].displayValue)

        CameraFeed.show("Q-7")
        // The barcode result is cleared, and the wait also checks the type, so a leftover barcode
        // result cannot satisfy it.
        results.value = null
        open(CameraOcrManager.OcrType.QRCODE)
        CameraFeed.waitFor("a QR code") { results.value?.ocrType == CameraOcrManager.OcrType.QRCODE }
        assertEquals("Q-7", results.value!!.qrCodes!![0].displayValue)
        // A QR result carries no barcode list.
        assertNull(results.value!!.barcodes)
    }

    @Test
    fun framesAnalysedWithoutFaultReportNoError() {
        CameraFeed.show(null)
        val errors = CopyOnWriteArrayList<String?>()
        val preview = PreviewView(activity)
        CameraOcrManager(activity, results, preview, callback = { _, message -> errors.add(message) }).openCamera()
        CameraFeed.waitFor("a frame") { results.value != null }
        // The pause lets more frames pass through analysis, so an error from any later frame would
        // also be collected.
        Thread.sleep(300)
        assertEquals(emptyList<String?>(), errors)
    }

    @Test
    fun recognizeNamesThePhotoAfterTheCleanedCode() {
        CameraFeed.show("../a/b\u0001")
        val manager = open(CameraOcrManager.OcrType.CAMERA)
        var reply: Pair<String?, String?>? = null
        manager.recognize(takePic = true) { code, path -> reply = code to path }
        CameraFeed.waitFor("the photo") { reply != null }
        assertEquals("../a/b\u0001", reply!!.first)
        val photo = File(reply!!.second!!)
        assertEquals(activity.filesDir, photo.parentFile)
        assertTrue(photo.name, photo.name.matches(Regex("\\.\\._a_b__\\d+\\.jpg")) && photo.length() > 0)
    }

    @Test
    fun releaseEndsTheThreadRecognizeRanOn() {
        CameraFeed.show("T-1")
        val manager = open(CameraOcrManager.OcrType.CAMERA)
        val threads = CopyOnWriteArrayList<Thread>()
        // Each recognize is waited for before the next, recording the thread of each callback.
        repeat(2) { manager.recognize(takePic = true) { _, _ -> threads.add(Thread.currentThread()) }; CameraFeed.waitFor("photo $it") { threads.size > it } }
        manager.release()
        // After release, each recorded thread must finish within 2 s.
        threads.forEach { it.join(2000) }
        assertTrue(threads.none { it.isAlive })
    }
}
