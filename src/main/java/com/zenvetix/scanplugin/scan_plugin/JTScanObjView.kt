/*
 * Wraps a scan-object child view from its layout and passes camera, torch, recognition and result
 * settings straight to it. Camera calls go through the child's cameraXManager. After
 * releaseScanner sets that manager to null, pausing, binding and torch calls do nothing. Results
 * reach callers through the callbacks given to setResultCallback or setResultCallbackDelayed.
 */
package com.zenvetix.scanplugin.scan_plugin

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.camera.core.CameraSelector
import androidx.lifecycle.LifecycleOwner
import com.zenvetix.scanplugin.scan_plugin.databinding.ScanObjBinding
import app.result.OcrResult

/**
 * JTScanObjView - 物流面单扫描View
 */
class JTScanObjView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

  val binding: ScanObjBinding = ScanObjBinding.inflate(LayoutInflater.from(context), this, true)

  private fun attachCallback(scanObjView: JTScanObjView, callBack: (code: OcrResult?) -> Unit) {
    scanObjView.binding.scanObjectView.startFrameCallback(callBack)
  }

  fun pauseScan() {
    // Disables the camera before pausing it; bindCamera enables before opening.
    binding.scanObjectView.cameraXManager?.let {
      it.setCameraEnabled(false)
      it.pauseCamera()
    }
  }

  fun bindCamera(cameraSelector: CameraSelector) {
    binding.scanObjectView.cameraXManager?.let {
      it.setCameraEnabled(true)
      it.openCamera(cameraSelector)
    }
  }

  fun releaseScanner() {
    binding.scanObjectView.cameraXManager?.release()
    binding.scanObjectView.cameraXManager = null
  }

  fun setRecognitionEnabled(enabled: Boolean) {
    binding.scanObjectView.setTextRecognitionEnabled(enabled)
  }

  fun resetScanner() {
    binding.scanObjectView.setAnalyzer()
  }

  fun setTorch(enabled: Boolean) {
    binding.scanObjectView.cameraXManager?.enableTorch(enabled)
  }

  /**
   * Delegates to the child's decodeFile; a null path is passed on unchanged.
   */
  fun parseWaybill(path: String?): OcrResult? {
    return binding.scanObjectView.decodeFile(path)
  }

  fun bindLifecycle() {
    // The view's context must implement LifecycleOwner, or this cast throws.
    binding.scanObjectView.bindToLifecycle(binding.root.context as LifecycleOwner)
  }

  fun setResultCallbackDelayed(callBack: (code: OcrResult?) -> Unit) {
    // Registers through startFrameCallback 200 ms later, rather than through the immediate
    // startScan that setResultCallback uses.
    postDelayed({
      attachCallback(this, callBack)
    }, 200)
  }

  fun setResultCallback(callBack: (code: OcrResult?) -> Unit) {
    binding.scanObjectView.startScan(callBack)
  }

  fun setMaxParseCount(maxParseCount: Int?) {
    // Null, zero or negative limits become 1; e.g. 0 gives 1 and 5 stays 5.
    if (maxParseCount != null && maxParseCount > 0) {
      binding.scanObjectView.setMaxParseCount(maxParseCount)
    } else {
      binding.scanObjectView.setMaxParseCount(1)
    }
  }

  fun setSkip(isSkip: Boolean) {
    binding.scanObjectView.skip = isSkip
  }

  fun setReturnObjWhenWaybillEmpty(returnRawResult: Boolean) {
    binding.scanObjectView.setReturnObjWhenWaybillEmpty(returnRawResult)
  }

  fun setScanConfig(config: Int) {
    binding.scanObjectView.setScanConfig(config)
  }
}
