/*
 * Hosts a JTScanView as a Flutter platform view, sending decoded codes to Dart over a per-view
 * event channel and taking control commands over a per-view method channel. The constructor starts
 * the scan into a LiveData and observes it with this view as lifecycle owner, so results are
 * delivered only while that lifecycle is at least started. Every result passes through
 * dispatchResult, which the scanning flag gates so that one code is sent and later ones are
 * dropped until Dart calls startScan or parseFinish. onListen sets the event sink and onCancel
 * clears it; a result that arrives with no listener is lost but still sets the flag.
 */
package capture

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.app.Activity
import android.util.Log
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.zenvetix.scanplugin.scan_plugin.JTScanView
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.ocr.CameraOcrManager
import app.ocr.OcrResult
import kotlin.text.toBooleanStrictOrNull

/**
 * 带扫描框的相机扫描
 * viewType：jt_scanView
 */
internal class ScanPlatformView(
    activity: Activity?,
    binaryMessenger: BinaryMessenger,
    viewId: Int,
    private val lifecycleRef: Lifecycle?
) : PlatformView, MethodChannel.MethodCallHandler,
    LifecycleOwner, EventChannel.StreamHandler {
    /**
     * Both channel names end in viewId, so each view instance has its own pair of channels and
     * Dart must use the same id to reach it.
     */
    private val methodChannel = MethodChannel(binaryMessenger, "scanController_$viewId")
    private val eventChannel = EventChannel(binaryMessenger, "scanResult_$viewId")
    private var eventSink: EventChannel.EventSink? = null
    private var scanView: JTScanView
    /**
     * True from the moment a code is dispatched, or while paused, until startScan or parseFinish
     * clears it; while true, every result is ignored.
     */
    private var scanning = false//正在解析

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
        // The activity must be non-null here, so a view created while the plugin is detached from
        // its activity throws.
        val scanView = JTScanView(activity!!)
        val scanResults = MutableLiveData<OcrResult>()
        scanView.startScan(scanResults)
        this.scanView = scanView
        // observe reads lifecycle, so lifecycleRef must be non-null before this line runs or the
        // !! in the getter throws.
        scanResults.observe(this) {
            when (it.ocrType) {
                CameraOcrManager.OcrType.QRCODE -> {
                    dispatchResult(
                        it.qrCodes?.mapNotNull { it.displayValue },
                        it.byteArray
                    )
                }

                CameraOcrManager.OcrType.BARCODE -> {
                    dispatchResult(
                        it.barcodes?.mapNotNull { it.displayValue },
                        it.byteArray
                    )
                }

                CameraOcrManager.OcrType.QRCODE_BARCODE -> {
                    dispatchResult(
                        it.barcodes?.mapNotNull { it.displayValue },
                        it.byteArray
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Only the first entry is sent: for example, results ["A","B"] sends "A". A null or empty list
     * returns without touching the scanning flag.
     */
    private fun dispatchResult(results: List<String>?, bitmap: ByteArray?) {
        if (results.isNullOrEmpty()) return
        if (scanning) return
        scanning = true
        // The flag is set before the launch, so a second result that arrives before this coroutine
        // finishes is already dropped. The map is built on Default, and the sink is called back on
        // Main because Flutter channels must be used from the platform thread.
        lifecycleScope.launch(Dispatchers.Default) {
            val result = HashMap<String, Any>()
            result["code"] = results[0]
            bitmap?.let { result["bitmap"] = it }
            withContext(Dispatchers.Main) {
                eventSink?.success(result)
            }
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    /**
     * Throws if the view was created without a lifecycle.
     */
    override val lifecycle: Lifecycle get() = lifecycleRef!!

    override fun getView(): View = scanView

    override fun dispose() {
        scanView.releaseCamera()
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.e("onMethodCall", call.method)
        when (call.method) {
            "startScan" -> {
                // Clearing the flag lets the next decoded result through.
                scanning = false
                scanView.resumeScan()
            }

            "stopScan" -> {
                // Setting the flag also drops any result the paused scanner still delivers.
                scanning = true
                scanView.pauseScan()
            }

            "enableTorch" -> {
                // The argument is turned into a string and parsed strictly, so only "true" or
                // "false" have an effect. Anything else, or null, is ignored, and the call still
                // succeeds.
                val enable = call.arguments?.toString()?.toBooleanStrictOrNull()
                if (enable != null)
                    scanView.setTorch(enable)
            }

            "cameraOverlayVisible" -> {
                val visible = call.arguments?.toString()?.toBooleanStrictOrNull()
                if (visible != null)
                    scanView.setPreviewVisible(visible)
            }

            "takeBitmap" -> {
                val take = call.arguments?.toString()?.toBooleanStrictOrNull()
                if (take != null)
                    scanView.setDecodeEnabled(take)
            }

            "warnText" -> {
                // A null argument is passed on to setWarnText as null.
                val warningText = call.arguments?.toString()
                scanView.setWarnText(warningText)
            }

            "parseFinish" -> {
                // Only clears the flag and does not resume the scanner, so after stopScan it takes
                // startScan to restart scanning.
                scanning = false
            }

            else -> return result.notImplemented()
        }
        // Each handled method answers success(null). Unknown methods return early through
        // notImplemented, so success is not also sent.
        result.success(null)
    }
}
