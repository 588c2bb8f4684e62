/*
 * Shows a camera preview with an overlay for QR and barcode scanning. It is driven by a
 * CameraOcrManager that startScan builds and that posts results to the given LiveData. Before
 * startScan, or after releaseCamera, the manager is null and the other calls do nothing.
 */
package com.zenvetix.scanplugin.scan_plugin

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.zenvetix.scanplugin.scan_plugin.databinding.ScanViewBinding
import app.ocr.CameraOcrManager
import app.ocr.OcrResult

/**
 * JTScanView - 二维码/条码扫描View
 */
class JTScanView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

  private val binding: ScanViewBinding = ScanViewBinding.inflate(LayoutInflater.from(context), this, true)

  private var cameraManager: CameraOcrManager? = null


  fun setPreviewVisible(visible: Boolean) {
    // GONE hides the overlay and frees its layout space; the camera preview itself stays visible.
    binding.overlay.visibility = if (visible) View.VISIBLE else View.GONE
  }

  fun releaseCamera() {
    cameraManager?.release()
    cameraManager = null
  }

  fun setDecodeEnabled(enabled: Boolean) {
    cameraManager?.setEnableTakeBitmap(enabled)
  }

  fun setTorch(enabled: Boolean) {
    cameraManager?.enableTorch(enabled)
  }

  fun startScan(resultLiveData: MutableLiveData<OcrResult>) {
    cameraManager = CameraOcrManager(
      lifecycleOwner = binding.root.context as LifecycleOwner,
      liveData = resultLiveData,
      previewView = binding.cameraPreview,
      faceOverlay = binding.overlay
    ).apply {
      // Starts from the manager's default options, switches to QR/barcode decoding and asks for
      // byte-array data.
      ocrOption = getCameraOptionDefault().apply {
        ocrType = CameraOcrManager.OcrType.QRCODE_BARCODE
        isOcrOptimize = false
        needByteArray = true
      }
    }
  }

  fun resumeScan() {
    cameraManager?.let {
      it.setCameraEnabled(true)
      it.openCamera()
    }
  }

  fun pauseScan() {
    cameraManager?.let {
      it.setCameraEnabled(false)
      it.pauseCamera()
      // Unlike pauseScan in the other scan views, this also clears the analyzer.
      it.clearAnalyzer()
    }
  }

  fun setWarnText(message: String?) {
    cameraManager?.showWarning(message)
  }
}
