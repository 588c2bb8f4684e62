/*
 * Hosts a camera preview with an overlay and passes photo, code and torch requests to a
 * CameraOcrManager, which startScan creates once the preview has been laid out. Until then, and
 * after release, cameraManager is null and every camera call here does nothing. Results of
 * continuous scanning go to the LiveData given to startScan, while the take-photo methods report
 * through their callbacks.
 */
package com.zenvetix.scanplugin.scan_plugin

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.camera.core.CameraSelector
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.zenvetix.scanplugin.scan_plugin.databinding.CaptureBinding
import app.ocr.CameraOcrManager
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import app.ocr.OcrResult

/**
 * JTCaptureView - 拍照取证View
 */
class JTCaptureView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

  val binding: CaptureBinding = CaptureBinding.inflate(LayoutInflater.from(context), this, true)

  private var cameraManager: CameraOcrManager? = null

  // 拍照模式
  fun takePhoto(callback: ((path: String?) -> Unit)?) {
    // The code result is dropped; only the saved picture path reaches the caller.
    cameraManager?.recognize(showCapture = true) { _, path ->
      callback?.invoke(path)
    }
  }

  fun takePhotoWithCode(callback: ((path: String?, code: String?) -> Unit)?) {
    cameraManager?.recognize { code, path ->
      callback?.invoke(path, code)
    }
  }

  fun captureWithCode(callback: ((path: String?, code: String?) -> Unit)?) {
    // Differs from takePhotoWithCode only by passing takePic = true to recognize.
    cameraManager?.recognize(takePic = true) { code, path ->
      callback?.invoke(path, code)
    }
  }

  fun pauseCamera() {
    cameraManager?.let {
      // Disables the camera before pausing it; bindCamera reverses this, enabling before opening.
      it.setCameraEnabled(false)
      it.pauseCamera()
    }
  }

  fun restartAnalysis() {
    cameraManager?.let {
      it.clearAnalyzer()
    }
  }

  fun release() {
    // Clearing the reference makes later calls do nothing until startScan builds a new manager.
    cameraManager?.release()
    cameraManager = null
  }

  fun setTorch(enabled: Boolean) {
    cameraManager?.enableTorch(enabled)
  }

  fun startScan(resultLiveData: MutableLiveData<OcrResult>, needCompression: Boolean, compressionQuality: Int) {
    // Posting to the preview queues creation of the manager behind pending layout work.
    binding.capturePreview.post {
      startCameraOnPreview(this, resultLiveData, needCompression, compressionQuality)
    }
  }

  fun bindCamera(cameraSelector: CameraSelector) {
    cameraManager?.setCameraEnabled(true)
    cameraManager?.openCamera(cameraSelector)
  }

  fun decodeImage(uri: Uri, callback: ((String?) -> Unit)?) {
    // Reports the first code the barcode client reads in the picture, or null when it reads none.
    val image = InputImage.fromFilePath(context, uri)
    // A processing failure also reports null, so callers cannot tell it apart from a picture that
    // has no code.
    BarcodeScanning.getClient().process(image)
      .addOnSuccessListener { callback?.invoke(it.firstOrNull()?.displayValue) }
      .addOnFailureListener { callback?.invoke(null) }
  }

  private fun startCameraOnPreview(
    cameraView: JTCaptureView,
    resultLiveData: MutableLiveData<OcrResult>,
    needCompression: Boolean,
    compressionQuality: Int
  ) {
    // The view's context must implement LifecycleOwner, or this cast throws.
    cameraView.cameraManager = CameraOcrManager(
      lifecycleOwner = cameraView.binding.root.context as LifecycleOwner,
      liveData = resultLiveData,
      previewView = cameraView.binding.capturePreview,
      faceOverlay = cameraView.binding.overlay
    ).apply {
      ocrOption = CameraOcrManager.OcrOption(
        false,
        CameraOcrManager.OcrType.CAMERA,
        null,
        null,
        isOcrOptimize = false,
        needCompression = needCompression,
        compressionQuality = compressionQuality
      )
    }
  }
}
