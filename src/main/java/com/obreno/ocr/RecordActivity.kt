/*
 * Full-screen video recorder that opens a CameraOcrManager in VIDEO mode on the preview and drives
 * it from the RecordButton. Recording starts and stops with a long press, and a short press asks
 * the manager to stop. The first result that carries a video path ends the activity with RESULT_OK
 * and that path in the "video" extra.
 */
package com.obreno.ocr

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.camera.view.PreviewView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import com.obreno.ocr.view.RecordButton
import app.ocr.CameraOcrManager
import app.ocr.OcrResult

class RecordActivity : FragmentActivity() {

    private val previewView: PreviewView by lazy {
        findViewById<PreviewView>(R.id.preview)!!
    }

    private val recordBtn: RecordButton by lazy {
        findViewById<RecordButton>(R.id.recordBtn)!!
    }

    /**
     * Assigned only inside the posted block; a button callback that arrives before that block runs
     * would throw, since the property is still uninitialized.
     */
    lateinit var ocrManager: CameraOcrManager

    private val resultLiveData = MutableLiveData<OcrResult>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.record_activity)
        // Posted so that the manager is built after the preview has been laid out.
        previewView.post {
            val manager = CameraOcrManager(this, resultLiveData, previewView, null)
            manager.ocrOption =
                CameraOcrManager.OcrOption(
                    enableTakeBitmap = false,
                    ocrType = CameraOcrManager.OcrType.VIDEO,
                    null,
                    null
                )
            ocrManager = manager
            ocrManager.openCamera()
        }
        recordBtn.setCaptureListener(captureListener)
        resultLiveData.observe(this) { ocrResult ->
            ocrResult.videoPath?.let { fileName ->
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("video", fileName)
                })
                finish()
            }
        }
    }

    companion object

    private val captureListener = object : RecordButton.CaptureListener {
        override fun onPressStart() {}

        override fun onShortPress(duration: Long) {
            ocrManager.requestVideoStop()
        }

        override fun onRecordStart() {
            ocrManager.startVideoRecording()
        }

        override fun onRecordEnd(duration: Long) {
            ocrManager.stopVideoRecording()
        }

        override fun onCancel() {}

        override fun onProgress(progress: Float) {}
    }
}
