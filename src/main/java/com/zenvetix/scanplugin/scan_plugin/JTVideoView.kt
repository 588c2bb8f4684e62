/*
 * Embeddable view that inflates a video preview and a record button and connects the button to a
 * CameraOcrManager in VIDEO mode. The manager exists only after the block posted by startOcr runs,
 * so earlier button callbacks do nothing. Results go to the LiveData that the caller passes in.
 */
package com.zenvetix.scanplugin.scan_plugin

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.obreno.ocr.view.RecordButton
import com.zenvetix.scanplugin.scan_plugin.databinding.VideoViewBinding
import app.ocr.CameraOcrManager
import app.ocr.OcrResult

/**
 * 扫一扫视频
 */
class JTVideoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    val binding = VideoViewBinding.inflate(LayoutInflater.from(context), this, true)
    private val captureListener = object : RecordButton.CaptureListener {
        override fun onProgress(progress: Float) {}

        override fun onCancel() {}

        override fun onPressStart() {}

        override fun onRecordStart() {
            ocrManager?.startVideoRecording()
        }

        override fun onRecordEnd(duration: Long) {
            ocrManager?.stopVideoRecording()
        }

        override fun onShortPress(duration: Long) {
            ocrManager?.requestVideoStop()
        }

    }

    init {
        binding.recordButton.setCaptureListener(captureListener)
    }

    private var ocrManager: CameraOcrManager? = null
    fun startOcr(ocrResult: MutableLiveData<OcrResult>) {
        binding.videoPreview.post {
            // The view's context must be a LifecycleOwner, or this cast throws when the posted
            // block runs.
            val manager = CameraOcrManager(
                binding.root.context as LifecycleOwner, ocrResult, binding.videoPreview, null
            )
            manager.ocrOption =
                CameraOcrManager.OcrOption(
                    enableTakeBitmap = false,
                    ocrType = CameraOcrManager.OcrType.VIDEO,
                    null,
                    null,
                )
            ocrManager = manager
            ocrManager?.openCamera()
        }
    }


    /**
     * 录制总时长
     */
    fun setDuration(second: Int) {
        binding.recordButton.setDuration(second)
    }

    //释放资源
    fun release() {
        // ocrManager stays set after pausing, so later button presses still reach the paused
        // manager.
        ocrManager?.pauseCamera()
    }
}
