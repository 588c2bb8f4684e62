/*
 * Wraps a CameraX preview and an overlay in a FrameLayout, and runs ML Kit barcode scanning,
 * custom-model object detection, image labeling and optional Latin text recognition over camera
 * frames or an image file. bindToLifecycle posts startCamera, which builds the CameraOcrManager,
 * opens the back camera and installs the default FrameAnalyzer. startFrameCallback and startScan
 * later swap in other analyzers through that manager. The companion's frame paths share the view's
 * lazily built detectors and its flags: skip gates the continuous callback path, while
 * scanFinished and missCount bound the counted scan. Frame paths and decodeFile block on each ML
 * Kit task with Tasks.await, so they must run off the main thread.
 */
package com.obreno.ocr.view

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import app.analyzer.CallbackFrameAnalyzer
import app.analyzer.CountedFrameAnalyzer
import app.analyzer.FrameAnalyzer
import app.image.ScanOptions
import app.ocr.CameraOcrManager
import app.result.OcrResult

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.LocalModel
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.ImageUtils
import com.google.mlkit.vision.label.ImageLabel
import com.google.mlkit.vision.label.ImageLabeler
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import com.google.mlkit.vision.objects.DetectedObject
import com.google.mlkit.vision.objects.ObjectDetection
import com.google.mlkit.vision.objects.ObjectDetector
import com.google.mlkit.vision.objects.custom.CustomObjectDetectorOptions
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class ScanObjectView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Assigned in init before anything else can run, which is why startCamera can dereference it
     * with !!.
     */
    private var previewView: PreviewView? = null
    private val faceOverlay: OcrFaceOverlay = OcrFaceOverlay(context)
    /**
     * Handed to CameraOcrManager in startCamera; nothing in this class posts to it directly.
     */
    val liveData = MutableLiveData<app.ocr.OcrResult>()

    init {
        previewView = PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
        addView(previewView)
        // The overlay is added after the preview, so it is drawn above the camera image.
        addView(faceOverlay)
    }

    //检测器
    private val objectDetector by lazy(ObjectDetectorProvider)
    /**
     * Each detector client is created on first use from a companion provider and then reused by
     * every frame path and by decodeFile.
     */
    private val imageLabeler by lazy(ImageLabelerProvider)
    private val textRecognizer by lazy(TextRecognizerProvider)
    /**
     * scanConfig is read only on the first access, so setScanConfig must be called before the
     * first decode to have any effect. If building the scanner throws, the lazy caches null for
     * the life of the view, and every decode path then bails out early.
     */
    private val defaultDecoder by lazy {
        try {
            BarcodeScanning.getClient(ScanOptions.instance.buildScanOptions(scanConfig))
        } catch (t: Throwable) {
            null
        }
    }

    private var scanConfig: Int = 0
    /**
     * When true, decodeFrameWithCallback closes each frame unprocessed; the other paths ignore it.
     */
    var skip = false
    /**
     * Starts true, so the counted path drops frames until startScan clears it. It is set true
     * again once a barcode is found or once the miss limit is hit.
     */
    private val scanFinished = AtomicBoolean(true)

    //仅在运单识别失败时返回框列表
    private var returnObjWhenWaybillEmpty = false

    //是否启用文字识别
    private var textRecognitionEnabled = false

    /**
     * The number of barcode-less frames a counted scan tolerates: with the default 15, the 15th
     * miss ends the scan.
     */
    private var maxParseCount: Int = 15

    /**
     * Reset only by startScan and incremented only in decodeFrameCounted.
     */
    private var missCount = 0

    /**
     * Stays null until the callback posted by bindToLifecycle runs; until then the analyzer
     * setters do nothing because of their safe calls.
     */
    var cameraXManager: CameraOcrManager? = null

    companion object {
        /**
         * Loads the bundled TFLite model from assets, with multiple objects and classification
         * enabled and at most one label kept per object.
         */
        private val ObjectDetectorProvider: () -> ObjectDetector = {
            val localModel = LocalModel.Builder()
                .setAssetFilePath("custom_models/object_labeler.tflite").build()
            val customObjectDetectorOptions =
                CustomObjectDetectorOptions.Builder(localModel).setDetectorMode(
                    2
                ).enableMultipleObjects().enableClassification().setMaxPerObjectLabelCount(1).build()
            ObjectDetection.getClient(customObjectDetectorOptions)
        }

        private val ImageLabelerProvider: () -> ImageLabeler = {
            ImageLabeling.getClient(ImageLabelerOptions.DEFAULT_OPTIONS)
        }

        private val TextRecognizerProvider: () -> TextRecognizer = {
            TextRecognition.getClient(
                TextRecognizerOptions.DEFAULT_OPTIONS
            )
        }

        //启动相机
        @SuppressLint("UnsafeOptInUsageError")
        private fun startCamera(ocrView: ScanObjectView, lifecycle: LifecycleOwner) {

            val manager = CameraOcrManager(
                lifecycle,
                ocrView.liveData, ocrView.previewView!!, ocrView.faceOverlay
            )

            // Starts from the manager's defaults, selects the CAMERA type, and turns off OCR
            // optimisation, bitmap capture, byte arrays and compression.
            val option = manager.getCameraOptionDefault().apply {
                isOcrOptimize = false
                ocrType = CameraOcrManager.OcrType.CAMERA
                enableTakeBitmap = false
                needByteArray = false
                needCompression = false
            }
            manager.ocrOption = option
            ocrView.cameraXManager = manager
            manager.setCameraEnabled(true)
            // Opens the rear camera only after the manager has been stored on the view, so the
            // view's setters can reach it.
            manager.openCamera(CameraSelector.DEFAULT_BACK_CAMERA)

            // Installs the plain FrameAnalyzer; startFrameCallback or startScan replace it later.
            ocrView.setAnalyzer()

        }


        @JvmStatic
        fun analyzeFrame(ocrView: ScanObjectView, imgProxy: ImageProxy) {
            runDetectors(ocrView, imgProxy)
        }

        @JvmStatic
        fun decodeFrameWithCallbackAsync(
            ocrView: ScanObjectView,
            callBack: (OcrResult?) -> Unit,
            imgProxy: ImageProxy
        ) {
            // Runs decodeFrameWithCallback on the caller's thread; nothing here hands work to
            // another thread.
            decodeFrameWithCallback(ocrView, callBack, imgProxy)
        }

        @JvmStatic
        fun decodeFrameCountedAsync(
            ocrView: ScanObjectView,
            callBack: (OcrResult?) -> Unit,
            imgProxy: ImageProxy
        ) {
            // Likewise runs decodeFrameCounted directly on the caller's thread.
            decodeFrameCounted(ocrView, callBack, imgProxy)
        }

        /**
         * Starts every detector on the frame without waiting for any result, then closes the
         * frame. Frames without a media image, or a view without a scanner, are closed and
         * dropped.
         */
        private fun runDetectors(ocrView: ScanObjectView, imgProxy: ImageProxy) {
            @SuppressLint("UnsafeOptInUsageError")
            val mediaImage = imgProxy.image
            if (mediaImage == null) {
                imgProxy.close()
                return
            }
            ocrView.defaultDecoder ?: return imgProxy.close()
            // Rotation is passed as 0, so detectors see the frame in sensor orientation.
            val inputImage = InputImage.fromMediaImage(mediaImage, 0)
            ocrView.defaultDecoder!!.process(inputImage)
            ocrView.objectDetector.process(inputImage)
            ocrView.imageLabeler.process(inputImage)
            if (ocrView.textRecognitionEnabled) {
                ocrView.textRecognizer.process(inputImage)
            }
            imgProxy.close()
        }

        /**
         * Continuous path: each frame is scanned for barcodes first, and only a frame whose first
         * barcode has a non-blank displayValue goes on. Objects, labels and, if enabled, text are
         * then awaited one after another, and the callback receives them with an upright bitmap.
         * Unlike the counted path, frames that fail simply produce no callback.
         */
        private fun decodeFrameWithCallback(
            ocrView: ScanObjectView,
            callBack: (OcrResult?) -> Unit,
            imgProxy: ImageProxy
        ) {

            if (ocrView.skip) {
                imgProxy.close()
                return
            }

            @SuppressLint("UnsafeOptInUsageError")
            val mediaImage = imgProxy.image
            if (mediaImage == null) {
                imgProxy.close()
                return
            }

            val inputImage = InputImage.fromMediaImage(mediaImage, 0)
            val barCodeTask = ocrView.defaultDecoder?.process(
                inputImage
            )
            if (barCodeTask == null) {
                Log.d("ScanObject", "barCodeTask == null")
                imgProxy.close()
                return
            }
            // runCatching turns a task failure or an interrupted wait into null, which is treated
            // the same as finding no barcode.
            val barCodeResult = barCodeTask.runCatching {
                Tasks.await(this)
            }.getOrNull()
            if (barCodeResult.isNullOrEmpty()) {
                imgProxy.close()
                Log.d("ScanObject", "barCodeResult == null")
                return
            }
            // Only the first barcode is checked, but the whole list is passed to the result.
            val displayValue = barCodeResult[0].displayValue
            if (displayValue.isNullOrBlank()) {
                imgProxy.close()
                Log.d("ScanObject", "displayValue == null")
                return
            }
            val objectsTask = ocrView.objectDetector.process(
                inputImage
            )
            val objectsResult = objectsTask.runCatching {
                Tasks.await(this)
            }.getOrNull()
            val imageLabelerTask = ocrView.imageLabeler.process(
                inputImage
            )
            val imageLabels = imageLabelerTask.runCatching {
                Tasks.await(this)
            }.getOrNull()
            var textRecognizerObject: Text? = null
            if (ocrView.textRecognitionEnabled) {
                val textRecognizerTask = ocrView.textRecognizer.process(
                    inputImage
                )
                textRecognizerObject = textRecognizerTask.runCatching {
                    Tasks.await(this)
                }.getOrNull()
            }
            try {
                ImageUtils.getInstance().getUpRightBitmap(
                    inputImage
                ).also {
                    callBack(
                        OcrResult(
                            barCodeResult,
                            it, objectsResult,
                            imageLabels, textRecognizerObject
                        )
                    )
                }
            } catch (t: Throwable) {
                // If the bitmap cannot be built, the result is still delivered, with a null
                // bitmap.
                t.printStackTrace()
                callBack(
                    OcrResult(
                        barCodeResult,
                        null, objectsResult,
                        imageLabels, textRecognizerObject
                    )
                )
            }
            // The frame is closed only after the callback returns, so the image stays open while
            // the callback runs.
            imgProxy.close()
        }

        /**
         * Counted path: it runs while scanFinished is false and ends the scan with exactly one
         * callback. That callback carries a barcode result, a no-barcode result after
         * maxParseCount misses, or null.
         */
        private fun decodeFrameCounted(
            ocrView: ScanObjectView,
            callBack: (OcrResult?) -> Unit,
            imgProxy: ImageProxy
        ) {

            // No scan is active, either before startScan or after a scan has finished.
            if (ocrView.scanFinished.get()) {
                imgProxy.close()
                return
            }

            @SuppressLint("UnsafeOptInUsageError")
            val mediaImage = imgProxy.image
            if (mediaImage == null) {
                imgProxy.close()
                return
            }

            val inputImage = InputImage.fromMediaImage(mediaImage, 0)
            val barCodeTask = ocrView.defaultDecoder?.process(
                inputImage
            )
            if (barCodeTask == null) {
                // A missing scanner also counts as a miss. For example, with the default limit of
                // 15, the 15th such frame ends the scan with callBack(null).
                if (++ocrView.missCount >= ocrView.maxParseCount) {
                    ocrView.scanFinished.set(true)
                    callBack(null)
                }
                Log.d("ScanObject", "barCodeTask == null")
                imgProxy.close()
                return
            }
            val barCodeResult = barCodeTask.runCatching {
                Tasks.await(this)
            }.getOrNull()
            if (barCodeResult.isNullOrEmpty()) {
                Log.d("ScanObject", "barCodeResult == null")
                // Limit reached: instead of a barcode, the callback gets a thumbnail of this last
                // frame plus whatever optional detections are enabled.
                if (++ocrView.missCount >= ocrView.maxParseCount) {
                    ocrView.scanFinished.set(true)
                    try {
                        val thumbnail = ImageUtils.getInstance().getUpRightBitmap(inputImage)
                        var objectsResult: List<DetectedObject>? = null
                        var imageLabels: List<ImageLabel>? = null
                        // Objects and labels are gathered only when this flag is set; text
                        // recognition depends separately on textRecognitionEnabled.
                        if (ocrView.returnObjWhenWaybillEmpty) {
                            val objectsTask = ocrView.objectDetector.process(inputImage)
                            objectsResult = objectsTask.runCatching {
                                Tasks.await(this)
                            }.getOrNull()
                            val imageLabelerTask = ocrView.imageLabeler.process(
                                inputImage
                            )
                            imageLabels = imageLabelerTask.runCatching {
                                Tasks.await(this)
                            }.getOrNull()
                        }
                        var textRecognizerObject: Text? = null
                        if (ocrView.textRecognitionEnabled) {
                            val textRecognizerTask = ocrView.textRecognizer.process(
                                inputImage
                            )
                            textRecognizerObject = textRecognizerTask.runCatching {
                                Tasks.await(this)
                            }.getOrNull()
                        }
                        callBack(
                            OcrResult(
                                null,
                                thumbnail, objectsResult,
                                imageLabels, textRecognizerObject
                            )
                        )
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        // If the thumbnail or the result cannot be built, the scan still ends,
                        // with a null callback.
                        callBack(null)
                    }
                }

                imgProxy.close()
                return
            }

            // The scan is marked finished before the slower detectors run, so later frames are
            // dropped at the top check while this one completes.
            ocrView.scanFinished.set(true)

            val displayValue = barCodeResult[0].displayValue
            if (displayValue.isNullOrBlank()) {
                Log.d("ScanObject", "displayValue == null")
                // A barcode without readable text ends the scan with a null result.
                callBack(null)
                imgProxy.close()
                return
            }

            val objectsTask = ocrView.objectDetector.process(
                inputImage
            )
            val objectsResult = objectsTask.runCatching {
                Tasks.await(this)
            }.getOrNull()
            val imageLabelerTask = ocrView.imageLabeler.process(
                inputImage
            )
            val imageLabels = imageLabelerTask.runCatching {
                Tasks.await(this)
            }.getOrNull()
            var textRecognizerObject: Text? = null
            if (ocrView.textRecognitionEnabled) {
                val textRecognizerTask = ocrView.textRecognizer.process(
                    inputImage
                )
                textRecognizerObject = textRecognizerTask.runCatching {
                    Tasks.await(this)
                }.getOrNull()
            }
            try {
                ImageUtils.getInstance().getUpRightBitmap(inputImage).also {
                    callBack(
                        OcrResult(
                            barCodeResult,
                            it, objectsResult,
                            imageLabels, textRecognizerObject
                        )
                    )
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                callBack(
                    OcrResult(
                        barCodeResult,
                        null, objectsResult,
                        imageLabels, textRecognizerObject
                    )
                )
            }
            ocrView.scanFinished.set(true)

            imgProxy.close()
        }
    }


    /**
     * Returns null for an empty path, a missing file, or an unavailable scanner. Otherwise it runs
     * the scanner, object detector, labeler and optional text recognizer on the decoded image and
     * blocks on each one. A detector that fails leaves its field null, and the bitmap field is
     * always null here.
     */
    @SuppressLint("UnsafeOptInUsageError")
    fun decodeFile(path: String?): OcrResult? {
        if (path.isNullOrEmpty()) return null
        val file = File(path)
        if (!file.exists()) return null

        defaultDecoder ?: return null

        val image = InputImage.fromFilePath(context, Uri.fromFile(file))
        val barCodeResult =
            defaultDecoder!!.process(image).runCatching { Tasks.await(this) }.getOrNull()
        val objectsResult = objectDetector.process(image).runCatching {
            Tasks.await(this)
        }.getOrNull()
        val imageLabels = imageLabeler.process(image).runCatching {
            Tasks.await(this)
        }.getOrNull()
        var textRecognizerObject: Text? = null
        if (textRecognitionEnabled) {
            val textRecognizerTask = textRecognizer.process(
                image
            )
            textRecognizerObject = textRecognizerTask.runCatching {
                Tasks.await(this)
            }.getOrNull()
        }

        return OcrResult(barCodeResult, null, objectsResult, imageLabels, textRecognizerObject)
    }


    fun bindToLifecycle(lifecycle: LifecycleOwner) {
        previewView?.let { view ->
            view.post {
                // Posting defers camera setup to the view's message queue, so startCamera runs on
                // the UI thread after the current pass.
                startCamera(this, lifecycle)
            }
        }
    }

    fun setTextRecognitionEnabled(enabled: Boolean) {
        // Read on every frame and file decode, so a change applies from the next frame.
        textRecognitionEnabled = enabled
    }

    /**
     * 开启帧分析
     */
    @SuppressLint("UnsafeOptInUsageError")
    fun setAnalyzer() {
        // Replaces whatever analyzer the manager currently has.
        cameraXManager?.setAnalyzer(
            FrameAnalyzer(
                this
            )
        )
    }

    /**
     * 开启帧回调
     */
    @SuppressLint("UnsafeOptInUsageError")
    fun startFrameCallback(callBack: (OcrResult?) -> Unit) {
        // Replaces the current analyzer with one that reports every frame whose barcode decodes,
        // until another analyzer is set.
        cameraXManager?.setAnalyzer(
            CallbackFrameAnalyzer(
                this,
                callBack
            )
        )
    }

    /**
     * 开始识别
     */
    @SuppressLint("UnsafeOptInUsageError")
    fun startScan(callBack: (OcrResult?) -> Unit) {
        // Clears a finished flag. If a scan is already running, the flag stays false and the scan
        // restarts below with the new callback.
        scanFinished.compareAndSet(true, false)
        if (scanFinished.get()) return
        // Each scan starts with a fresh miss budget.
        missCount = 0
        cameraXManager?.setAnalyzer(
            CountedFrameAnalyzer(
                this,
                callBack
            )
        )
    }

    fun setMaxParseCount(count: Int) {
        // Compared after each miss. A value of 1 or less ends the scan at the first miss, and a
        // change made mid-scan applies from the next miss.
        maxParseCount = count
    }

    fun setReturnObjWhenWaybillEmpty(enabled: Boolean) {
        // Consulted only when a counted scan ends without a barcode.
        returnObjWhenWaybillEmpty = enabled
    }

    fun setScanConfig(config: Int) {
        // Takes effect only if called before defaultDecoder is first read.
        scanConfig = config
    }

}
