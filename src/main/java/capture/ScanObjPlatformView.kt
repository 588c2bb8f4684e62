/*
 * Connects a Flutter platform view to a native JTScanObjView. Commands arrive on the method
 * channel. Continuous-scan results go out on the event channel, and single-shot and file results
 * go back as the reply to the call. Each OcrResult is turned into a HashMap with the keys code,
 * barCodeList, objectList, labelList, bitmap and textList. That work runs on Dispatchers.IO, and
 * delivery happens on Main. Coroutines run in lifecycleScope, which is tied to the host lifecycle.
 * Continuous scanning is paced by a skip flag on the view: it is set after each result and cleared
 * by parseFinish, by startScanAnalysis or by a processing failure.
 */
package capture

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.image.ImageSaver
import app.ocr.CameraOcrManager
import app.result.OcrResult
import com.google.mlkit.vision.text.Text
import com.zenvetix.scanplugin.scan_plugin.JTScanObjView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File
import java.util.HashMap
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Android platform view
 * */
class ScanObjPlatformView(private val activity: Activity?, binaryMessenger: BinaryMessenger, id: Int, private val hostLifecycle: Lifecycle?) : PlatformView, MethodChannel.MethodCallHandler, LifecycleOwner, EventChannel.StreamHandler {

    /**
     * lifecycleScope in onMethodCall comes from this lifecycle, so the coroutines launched there
     * are cancelled when the host lifecycle is destroyed. Reading this property throws if
     * hostLifecycle is null.
     */
    override val lifecycle: Lifecycle
        get() = hostLifecycle!!

    private val methodChannel: MethodChannel
    private val eventChannel: EventChannel
    /**
     * Non-null only between onListen and onCancel. While it is null, continuous-scan results are
     * dropped silently through eventSink?.success.
     */
    private var eventSink: EventChannel.EventSink? = null
    private var scanView: JTScanObjView? = null
    /**
     * Matches only a whole string of ASCII letters and digits, so a matching barcode cannot add
     * path separators or dots to the file name built in buildImagePath.
     */
    private val alphanumericPattern = "^[a-zA-Z0-9]+\$".toRegex()
    private var needSplash = false
    /**
     * Passed to ImageSaver.saveBitmap for every captured frame saved by saveBitmap.
     */
    private val scanOptions =
        CameraOcrManager.OcrOption(true, CameraOcrManager.OcrType.BARCODE, needCompression = false)

    init {
        // Set up the channels
        methodChannel = MethodChannel(binaryMessenger, "scanObjController_$id")
        methodChannel.setMethodCallHandler(this)
        eventChannel = EventChannel(binaryMessenger, "scanObjResult_$id")
        eventChannel.setStreamHandler(this)
        // Set up the view
        scanView = JTScanObjView(activity!!).apply {
            bindLifecycle()
        }
    }

    /**
     * Save the bitmap to a file
     * */
    private fun saveBitmap(barcode: String?, bitmap: Bitmap?): String? {
        if (bitmap == null) {
            return null
        }
        // Rotate the image
        val matrix = Matrix().apply {
            postRotate(90f)
        }
        // A positive postRotate turns the image clockwise, and the width and height swap: a
        // 640x480 frame becomes 480x640. Passing true enables filtering during the transform.
        val newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        val filePath = buildImagePath(barcode)
        val file = File(filePath)
        // The name ends in the current millisecond, so a clash needs two saves of the same name in
        // the same millisecond. The old file is removed first.
        if (file.exists()) {
            // Delete an existing file at the same path
            file.delete()
        }
        // Recycling below happens whatever this returns.
        val result = ImageSaver.saveBitmap(activity!!, filePath, newBitmap, scanOptions)
        // Recycle the source image
        if (!bitmap.isRecycled) {
            bitmap.recycle()
        }
        // Recycle the rotated image
        if (!newBitmap.isRecycled) {
            newBitmap.recycle()
        }
        return if (result) {
            filePath
        } else {
            null
        }
    }

    /**
     * Examples: "ABC123" gives filesDir/ABC123_<millis>.jpg, null or "" gives empty_<32 hex
     * chars>_<millis>.jpg, and "AB-12" gives <32 hex chars>_<millis>.jpg. The 32 hex chars are a
     * random UUID with its four dashes removed.
     */
    private fun buildImagePath(barcode: String?): String {
        // Build the name of the generated file
        val imageName = (if (barcode.isNullOrEmpty()) {
            "empty_${UUID.randomUUID().toString().replace("-", "")}"

        } else if (barcode.matches(alphanumericPattern)) {
            barcode
        } else {
            UUID.randomUUID().toString().replace("-", "")
        })
        return activity?.filesDir?.path + "/${imageName}_${System.currentTimeMillis()}.jpg"
    }

    /**
     * Recognised text with its confidence
     * */
    class ScanTextItem(private val text: String, private val confidence: Float) {
        override fun hashCode(): Int {
            return text.hashCode() * 31 + confidence.toBits()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is ScanTextItem) {
                return false
            }
            if (text != other.text) {
                return false
            }
            if (confidence != other.confidence) {
                return false
            }
            return true
        }

        /**
         * Produces one JSON-like object that toJsonObjects joins into an array. The text is
         * inserted as it is.
         */
        override fun toString(): String {
            return "{\n" +
                    "\"text\":\"$text\",\n" +
                    "\"confidence\":$confidence\n" +
                    "}"
        }
    }

    // Serialize the items as a JSON array of objects
    private fun List<ScanTextItem>.toJsonObjects(): String {
        return buildString {
            append("[").appendLine()
            for ((index, item) in this@toJsonObjects.withIndex()) {
                append(item.toString())
                if (index < this@toJsonObjects.size - 1) {
                    append(",")
                }
                appendLine()
            }
            append("]")
        }
    }

    // Serialize the recognised text lines
    private fun serializeTextLines(textResult: Text): String {
        val texts = ArrayList<String>().apply {
            textResult.textBlocks.forEach { block ->
                block.lines.forEach { line ->
                    val text = line.text
                    add(text.replace("\"", ""))
                }
            }
        }
        if (texts.isNotEmpty()) {
            return buildString {
                append("[")
                texts.forEachIndexed { index, text ->
                    append("\"$text\"")
                    if (index < texts.size - 1) {
                        append(",")
                    }
                }
                append("]")
            }
        }
        return ""
    }

    /**
     * Put the barcodes, objects and labels of a scan result into the map
     * */
    private fun fillResultMap(scanResult: OcrResult?, map: HashMap<String, Any?>): String? {
        var barcode: String? = null
        if (!scanResult?.barcodes.isNullOrEmpty()) {
            barcode = scanResult?.barcodes?.first()?.displayValue
            val barCodeList = scanResult?.barcodes?.map {
                it.displayValue
            }?.filter {
                !it.isNullOrBlank()
            }?.joinToString(",")

            map["code"] = barcode
            map["barCodeList"] = barCodeList
        }
        // Flattens the labels of all detected objects into one list. The key is written only when
        // at least one label exists.
        val objectList = scanResult?.objects?.flatMap {
            it.labels
        }?.map {
            ScanTextItem(it.text, it.confidence)
        }?.toList()
        objectList?.also {
            if (it.isNotEmpty()) {
                map["objectList"] = it.toJsonObjects()
            }
        }
        val labelList = scanResult?.labels?.map {
            ScanTextItem(it.text, it.confidence)
        }?.toList()
        labelList?.also {
            if (it.isNotEmpty()) {
                map["labelList"] = it.toJsonObjects()
            }
        }
        return barcode
    }

    /**
     * fillResultMap must run before saveBitmap because the barcode it returns names the file, and
     * saveBitmap recycles scanResult.bitmap. The "bitmap" key is set only when saving succeeded.
     */
    private fun buildCaptureMap(
        scanResult: OcrResult,
        map: HashMap<String, Any?>
    ) {
        val barcode = fillResultMap(scanResult, map)
        val path = saveBitmap(barcode, scanResult.bitmap)
        if (!path.isNullOrEmpty()) {
            map["bitmap"] = path
        }
        scanResult.visionText?.also {
            map["textList"] = serializeTextLines(it)
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Throws after dispose because scanView is cleared there.
     */
    override fun getView(): View = scanView!!

    /**
     * Detaching both handlers stops further calls and listeners from reaching this instance after
     * the view is gone.
     */
    override fun dispose() {
        scanView?.releaseScanner()
        scanView = null
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    /**
     * Arguments are read through toString(), so a Dart bool or int arrives as its text form before
     * it is parsed.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == null) {
            return
        }
        when (call.method) {
            "needSplash" -> {
                // toBoolean() returns true only for "true", ignoring case. Anything else, and a
                // missing argument, gives false.
                needSplash = call.arguments?.toString()?.toBoolean() ?: false
                result.success(null)
            }
            "open" -> {
                // toBooleanStrictOrNull accepts only "true" or "false". Only "true" selects
                // DEFAULT_BACK_CAMERA, and anything else, including null, selects DEFAULT_FRONT_CAMERA.
                scanView?.bindCamera(if (call.arguments?.toString()?.toBooleanStrictOrNull() == true) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA)
                result.success(null)
            }
            "close" -> {
                // Answers at once. Nothing is sent on the event channel.
                scanView?.pauseScan()
                result.success(null)
            }
            "enableTorch" -> {
                // If the argument is not exactly "true" or "false", the elvis branch sends
                // success(null) and returns from onMethodCall, so the torch is left unchanged and
                // the call is answered only once.
                scanView?.setTorch(call.arguments?.toString()?.toBooleanStrictOrNull() ?: return result.success(null))
                result.success(null)
            }
            "setMaxParseCount" -> {
                // A non-integer or missing argument is passed on as null.
                scanView?.setMaxParseCount(call.arguments?.toString()?.toIntOrNull())
                result.success(null)
            }
            "resetEmptyParse" -> {
                scanView?.resetScanner()
                result.success(null)
            }
            "openTextParse" -> {
                try {
                    // A missing or unparseable value disables recognition.
                    val enable = call.arguments?.toString()?.toBoolean() ?: false

                    scanView?.setRecognitionEnabled(enable)
                } catch (e: Throwable) {
                    // failures are ignored
                }
                result.success(null)
            }
            "setScanConfig" -> {
                try {
                    // A missing or non-integer argument becomes 0.
                    val config = call.arguments?.toString()?.toIntOrNull() ?: 0

                    scanView?.setScanConfig(config)
                } catch (e: Throwable) {
                    // failures are ignored
                }
                result.success(null)
            }
            "startScanAnalysis" -> {
                try {

                    // Taken when the callback is registered, so the second log below measures from
                    // this call to the end of each result's processing. The value grows for later
                    // results.
                    val callStart = System.currentTimeMillis()

                    scanView?.apply {
                        setSkip(false)
                        // Registration returns immediately and the call is answered right after.
                        // Results arrive later only through eventSink.
                        setResultCallbackDelayed {
                            if (it == null) {
                                return@setResultCallbackDelayed
                            }
                            // Further results are skipped once one arrives. Scanning resumes on
                            // "parseFinish" or the next "startScanAnalysis", so the Dart side must
                            // send one of them after handling each event; a result that fails to
                            // process resumes it at once.
                            scanView?.setSkip(true)
                            this@ScanObjPlatformView.lifecycleScope.launch(CoroutineExceptionHandler { _, throwable ->
                                throwable.printStackTrace()
                                scanView?.setSkip(false)
                            }) {
                                val start = System.currentTimeMillis()
                                val map = HashMap<String, Any?>()
                                // Bitmap rotation and file writes run off the main thread. The
                                // event is then sent on Main because Flutter channel messages must
                                // be sent from the platform thread.
                                withContext(Dispatchers.IO) {
                                    buildCaptureMap(it, map)
                                }
                                withContext(Dispatchers.Main) {
                                    eventSink?.success(map)
                                }

                                Log.d("startScanAnalysis------", "--------------------${System.currentTimeMillis() - start}------------------")
                                Log.d("startScanAnalysis", "--------------------${System.currentTimeMillis() - callStart}------------------")

                            }
                        }
                    }
                    result.success(null)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    Log.e("startScanAnalysis", "\u8fb9\u626b\u8fb9\u62cd\u89e3\u6790\u5931\u8d25")
                }
            }
            "captureAnalysis" -> {
                try {
                    val callStart = System.currentTimeMillis()
                    scanView?.apply {
                        // The method-channel reply is held until this callback fires. A null
                        // result is answered with success(null).
                        setResultCallback {
                            if (it == null) {
                                result.success(null)
                                return@setResultCallback
                            }
                            // If building the map throws, the handler replies with error code "1"
                            // instead, so the call still gets exactly one answer.
                            this@ScanObjPlatformView.lifecycleScope.launch(CoroutineExceptionHandler { _, throwable ->
                                throwable.printStackTrace()
                                result.error("1", "\u62cd\u7167\u89e3\u6790\u5931\u8d25", throwable.message.toString())
                            }) {
                                val start = System.currentTimeMillis()
                                val map = HashMap<String, Any?>()
                                withContext(Dispatchers.IO) {
                                    buildCaptureMap(it, map)
                                }
                                withContext(Dispatchers.Main) {
                                    // This is the only success reply for a non-null result. A
                                    // Flutter MethodChannel.Result may be answered only once.
                                    result.success(map)
                                }
                                Log.d("captureAnalysis------", "--------------------${System.currentTimeMillis() - start}------------------")
                                Log.d("captureAnalysis", "--------------------${System.currentTimeMillis() - callStart}------------------")
                            }
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    // Covers failures raised while registering the callback, not failures inside
                    // the launched coroutine.
                    result.error("1", "\u62cd\u7167\u89e3\u6790\u5931\u8d25", e.message.toString())
                }
            }
            "parseFinish" -> {
                // Clears the skip flag set after the last delivered event so the next result can
                // be processed.
                scanView?.setSkip(false)
                result.success(null)
            }
            "fileAnalysis" -> {
                try {
                    // Null when the call carries no argument, and it is passed to parseWaybill as
                    // is.
                    val filePath = call.arguments?.toString()
                    lifecycleScope.launch(CoroutineExceptionHandler { _, throwable ->
                        throwable.printStackTrace()
                        result.error("1", "\u6587\u4ef6\u89e3\u6790\u5931\u8d25", throwable.message.toString())
                    }) {
                        val map = HashMap<String, Any?>()
                        withContext(Dispatchers.IO) {
                            val start = System.currentTimeMillis()
                            // Runs the analysis on the IO dispatcher. A null result leaves only
                            // the "bitmap" key in the map.
                            val scanResult = scanView?.parseWaybill(filePath)
                            fillResultMap(scanResult, map)
                            // Unlike buildCaptureMap, nothing is rotated or saved here: "bitmap"
                            // echoes the input path.
                            map["bitmap"] = filePath
                            scanResult?.visionText?.also {
                                map["textList"] = serializeTextLines(it)
                            }
                            Log.d("fileAnalysis------", "--------------------${System.currentTimeMillis() - start}------------------")

                        }
                        withContext(Dispatchers.Main) {
                            // Answered on Main, as with the other channel replies.
                            result.success(map)
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    result.error("1", "\u6587\u4ef6\u89e3\u6790\u5931\u8d25", e.message.toString())
                }
            }
            "setReturnObjWhenWaybillEmpty" -> {
                try {
                    // Same lenient parsing as openTextParse: only "true", ignoring case, enables
                    // it.
                    val enable = call.arguments?.toString()?.toBoolean() ?: false

                    scanView?.setReturnObjWhenWaybillEmpty(enable)
                } catch (e: Throwable) {
                    // failures are ignored
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
