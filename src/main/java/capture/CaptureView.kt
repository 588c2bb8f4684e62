/*
 * Hosts a JTCaptureView inside Flutter as a platform view and drives it through a method channel
 * whose name includes the view id. The constructor registers this object as the channel handler
 * and starts scanning into a LiveData straight away. After that, the Dart side sends torch,
 * camera, capture and analysis calls, and each one maps onto a JTCaptureView method. Capture and
 * decode callbacks answer the pending channel result later, and an optional white flash is posted
 * on the view's root after a capture. dispose releases the view and detaches the handler.
 */
package capture

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.view.View
import androidx.annotation.RequiresApi
import androidx.camera.core.CameraSelector
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import app.ocr.OcrResult
import com.zenvetix.scanplugin.scan_plugin.JTCaptureView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File

/**
 * Lifecycle ownership is delegated to the host lifecycle from the factory, and the compression
 * settings are passed only once, to startScan at construction.
 */
class CaptureView(
    activity: Activity?, binaryMessenger: BinaryMessenger, viewId: Int,
    private val hostLifecycle: Lifecycle?, private var needCompression: Boolean,
    private var compressionQuality: Int
) :
    PlatformView, MethodChannel.MethodCallHandler, LifecycleOwner {
    private var captureView: JTCaptureView? = null

    //与flutter engine建立通信
    private val channel = MethodChannel(binaryMessenger, "captureController_${viewId}")
    /**
     * Set by the needSplash call and read only by capture to decide whether to flash the screen.
     */
    private var splashEnabled = false
    /**
     * Passed to startScan as the sink for scan results; nothing in this class observes it.
     */
    private val resultLiveData = MutableLiveData<OcrResult>()

    /**
     * Throws if the factory supplied a null lifecycle, so anything treating this as a
     * LifecycleOwner needs a non-null host lifecycle.
     */
    override val lifecycle: Lifecycle
        get() = hostLifecycle!!

    init {
        channel.setMethodCallHandler(this)
        // Requires a non-null activity; scanning begins here, before Dart sends any open call.
        captureView = JTCaptureView(activity!!).apply {
            startScan(
                resultLiveData, needCompression, compressionQuality
            )
        }
    }

    override fun getView(): View {
        return captureView!!
    }

    override fun dispose() {
        captureView?.release()
        // After this, the safe calls on captureView do nothing.
        captureView = null
        channel.setMethodCallHandler(null)
    }

    //接收flutter端那边来的call(类似channel的event)
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "enableTorch" -> {
                // Strict parsing: only the exact text "true" or "false" changes the torch, and any
                // other argument leaves it unchanged but still replies success.
                val enableTorch = call.arguments?.toString()?.toBooleanStrictOrNull()
                enableTorch?.let { captureView?.setTorch(it) }
                result.success(null)
            }
            "needSplash" -> {
                // Lenient parsing: "true" in any letter case enables the flash, and anything else,
                // including null, disables it.
                splashEnabled = call.arguments?.toString()?.toBoolean() ?: false
                result.success(null)
            }
            "pictureAnalysis" -> {
                // A null argument counts as a blank path.
                val picPath = call.arguments?.toString() ?: ""
                if (picPath.isBlank()) {
                    result.error("-1", "path为空，无法解析", "")
                    return
                }
                try {
                    val imageUri = Uri.fromFile(File(picPath))
                    // The reply is sent from the decode callback, so the Dart future waits for
                    // decoding, and only exceptions thrown synchronously here become error
                    // replies.
                    captureView?.decodeImage(imageUri) { path ->
                        result.success(path)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    result.error("-1", "解析异常", e.message)
                }
            }
            "open" -> {
                val backCamera = call.arguments?.toString()?.toBooleanStrictOrNull()
                // Only a literal true selects the back camera; null, false or unparsable arguments
                // open the front camera.
                captureView?.bindCamera(if (backCamera == true) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA)
                result.success(null)
            }
            "close" -> {
                captureView?.pauseCamera()
                result.success(null)
            }
            "capture" -> {
                val capture = call.arguments?.toString()?.toBooleanStrictOrNull()
                // true captures with code recognition and returns path plus result, while any
                // other argument takes a plain photo with result null.
                if (capture == true) {
                    captureView?.captureWithCode { path, res ->
                        try {
                            // success throws if this result was already answered, and such an
                            // exception is only logged.
                            result.success(hashMapOf("path" to path, "result" to res))
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    captureView?.takePhoto { path ->
                        try {
                            result.success(hashMapOf("path" to path, "result" to null))
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                }
                // The flash is scheduled separately from the capture callback: 120 ms after the
                // call, the root shows a white foreground for 60 ms.
                if (splashEnabled && Build.VERSION.SDK_INT >= 23) {
                    captureView?.let { view ->
                        view.binding.root.postDelayed({ flashScreen(view) }, 120)
                    }
                }
            }
            "captureAnalysis" -> {
                val capture = call.arguments?.toString()?.toBooleanStrictOrNull()
                if (capture == true) {
                    captureView?.takePhotoWithCode { path, res ->
                        try {
                            result.success(hashMapOf("path" to path, "result" to res))
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    // A false or unparsable argument restarts analysis and replies at once instead
                    // of waiting for a callback.
                    captureView?.restartAnalysis()
                    try {
                        result.success(null)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * flashScreen and clearFlash set View.foreground, which needs API 23, so the caller checks
     * SDK_INT before posting.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    companion object {
        //拍照时闪烁
        private fun flashScreen(view: JTCaptureView) {
            view.binding.root.foreground = ColorDrawable(Color.WHITE)
            view.binding.root.postDelayed({ clearFlash(view) }, 60)
        }

        private fun clearFlash(view: JTCaptureView) {
            view.binding.root.foreground = null
        }
    }
}
