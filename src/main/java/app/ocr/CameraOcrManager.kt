/*
 * Wraps CameraX so a lifecycle owner gets a preview in a PreviewView plus either continuous code
 * recognition, one-shot frame capture or video recording, chosen by ocrOption.ocrType. openCamera
 * fetches the ProcessCameraProvider and, on the main executor, bindCameraProvider resolves an
 * available camera and startCamera binds the preview with either VideoCapture or one shared
 * ImageAnalysis. Continuous analysis runs startImageAnalysis on each frame and posts every
 * OcrResult to liveData. recognize swaps the analyzer for processFrame, which delivers one result
 * through a callback and writes frames to files via ImageSaver, gated by the analyzing flag. All
 * analyzers share one single-thread executor, and pauseCamera and release tear down bindings, the
 * focus timer and the executor.
 */
package app.ocr

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.Image
import android.os.Build
import android.util.DisplayMetrics
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.VideoCapture
import androidx.camera.core.impl.utils.executor.CameraXExecutors
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.window.layout.WindowMetricsCalculator
import app.analyzer.BarcodeAnalyzer
import app.analyzer.ImageAnalysisExecutor
import app.analyzer.OcrAnalyzer
import app.analyzer.OcrErrorListener
import app.analyzer.QrCodeAnalyzer
import app.analyzer.QrCodeBarcodeAnalyzer
import app.analyzer.VideoAnalyzer
import app.image.ImageProxyConverter
import app.image.ImageSaver
import app.image.Logger
import app.image.YuvConverter
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.ImageConvertUtils
import com.obreno.ocr.view.OcrFaceOverlay
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.properties.Delegates

/**
 *  基于 CameraX 的相机识别封装
 */
@SuppressLint("ClickableViewAccessibility")
class CameraOcrManager(
    private val lifecycleOwner: LifecycleOwner,
    private val liveData: MutableLiveData<OcrResult>,
    private val previewView: PreviewView,
    private val faceOverlay: OcrFaceOverlay? = null,
    private val callback: OcrErrorListener? = null
) {

    /**
     * Settings read while frames are processed: rect is the crop applied to each frame in
     * startImageAnalysis, delay pauses after a barcode or QR hit, enableTakeBitmap and
     * needByteArray decide what is attached to a result, and the whole object is handed to
     * ImageSaver.saveBitmap. Changing a field in place does not fire the ocrOption observer; only
     * assigning a new OcrOption copies its cameraSelector.
     */
    data class OcrOption(
        var enableTakeBitmap: Boolean,
        var ocrType: OcrType,
        var rect: Rect? = null,
        var delay: Long? = 5000,
        var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA,  // 默认后置摄像头
        var isOcrOptimize: Boolean = true,
        var needByteArray: Boolean = false,
        var needCompression: Boolean = true,
        var compressionQuality: Int = 90
    ) {
        companion object
    }

    /**
     * Decides both the analyzer and the use cases bound in startCamera: VIDEO binds VideoCapture,
     * CAMERA binds an analysis that discards frames, and the remaining types bind continuous
     * recognition.
     */
    enum class OcrType {
        QRCODE, BARCODE, VIDEO, CAMERA, QRCODE_BARCODE
    }

    /**
     * A Fragment owner supplies its attached context, and the cast throws if the fragment has
     * none; any other owner must itself be a Context, otherwise the cast throws
     * ClassCastException.
     */
    val context: Context by lazy {
        if (lifecycleOwner is Fragment) {
            lifecycleOwner.context as Context
        } else {
            lifecycleOwner as Context
        }
    }

    /**
     * Only used on API 23 and above to turn a YUV frame into an ARGB bitmap.
     */
    private val bitmapConverter: YuvConverter by lazy {
        YuvConverter(context)
    }

    /**
     * Picked once, on the first frame analyzed, from the ocrType at that moment; a later change of
     * ocrType does not swap it. CAMERA maps to the same analyzer as QRCODE_BARCODE.
     */
    private val analyzer: OcrAnalyzer by lazy {
        when (ocrOption.ocrType) {
            OcrType.BARCODE -> BarcodeAnalyzer()
            OcrType.QRCODE_BARCODE -> QrCodeBarcodeAnalyzer()
            OcrType.QRCODE -> QrCodeAnalyzer()
            OcrType.VIDEO -> VideoAnalyzer()
            OcrType.CAMERA -> QrCodeBarcodeAnalyzer()
        }
    }

    /**
     * Camera used by bindToLifecycle; set by the ocrOption observer and then overwritten by
     * bindCameraProvider with the resolved selector.
     */
    private var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

    /**
     * Rotation passed to ML Kit in processFrame: 90 for the default back camera, 270 for any
     * other.
     */
    private var rotationDegrees: Int = 90

    /**
     * Every analyzer installed on imageAnalysis runs here, so processFrame calls never overlap
     * each other.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Requires context to be an Activity; constructing the manager already evaluates this through
     * getCameraOptionDefault.
     */
    val windowBounds: Rect by lazy {
        val calculator = WindowMetricsCalculator.getOrCreate()
        calculator.computeCurrentWindowMetrics(context as Activity).bounds
    }

    /**
     * The initial default does not trigger the observer, so cameraSelector keeps its own
     * back-camera default until ocrOption is reassigned.
     */
    var ocrOption: OcrOption by Delegates.observable(getCameraOptionDefault()) { _, _, newValue ->
        cameraSelector = newValue.cameraSelector
    }

    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null

    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var videoCapture: VideoCapture? = null

    private var camera: Camera? = null

    /**
     * Checked only when openCamera or startDefaultAnalyzer starts; clearing it does not unbind a
     * camera that is already running.
     */
    private var cameraEnabled = true

    /**
     * recognize clears this to false to arm processFrame; processFrame and decodeAndSave set it
     * back to true once they have delivered the callback that ends a recognition, after which
     * processFrame closes every later frame unread. It starts true, so frames reaching
     * processFrame before the first recognize are dropped.
     */
    private val analyzing = AtomicBoolean(true)

    /**
     * Set by requestVideoStop so the pending onVideoSaved deletes the file instead of posting it.
     */
    private var videoStopRequested = false

    /**
     * Runs on its own Timer thread; each start cancels the previous one, and pauseCamera and
     * release cancel it.
     */
    private var focusTimer: Timer? = null

    /**
     * Taps on the overlay refocus at the tapped point with the focus animation.
     */
    init {
        Logger.instance.setLogConfig(debugEnable = false, tag = "ocr-->")

        faceOverlay?.overlayClickListener = { x, y ->
            focusAt(x, y)
        }
    }

    /**
     * Adapts a lambda into a CoroutineExceptionHandler; returning the standard
     * CoroutineExceptionHandler key is what lets the coroutine machinery find it in the context of
     * startImageAnalysis.
     */
    inner class ExceptionHandler(private val block: (CoroutineContext, Throwable) -> Unit) : CoroutineExceptionHandler {
        override val key: CoroutineContext.Key<*>
            get() = CoroutineExceptionHandler

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            block.invoke(context, exception)
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    companion object {

        // 预览短边最大尺寸
        private const val PIC_SIZE = 720

        /**
         * Short side over long side, 0.75 and 0.5625; dividing the capped short side by one of
         * them gives the long side in computeTargetSize.
         */
        private const val RATIO_4_3_VALUE = 3.0 / 4.0
        private const val RATIO_16_9_VALUE = 9.0 / 16.0
    }

    /**
     * Defaults to barcode scanning with a crop covering the top 30% of the window, e.g. a
     * 1080x2400 window gives Rect(0, 0, 1080, 720), and a 1000 ms pause after each hit.
     */
    fun getCameraOptionDefault(): OcrOption {
        return OcrOption(
            enableTakeBitmap = false,
            ocrType = OcrType.BARCODE,
            rect = Rect(0, 0, windowBounds.width(), (windowBounds.height() * 0.3).toInt()),
            delay = 1000,
            isOcrOptimize = true
        )
    }

    /**
     * Stops frames reaching any analyzer while imageAnalysis itself stays bound.
     */
    fun clearAnalyzer() {
        imageAnalysis?.clearAnalyzer()
    }

    /**
     * Unbinds every use case but keeps the preview and imageAnalysis objects, so a later
     * openCamera rebinds and reuses the same imageAnalysis.
     */
    fun pauseCamera() {
        cameraProvider?.unbindAll()
        clearAnalyzer()
        faceOverlay?.openCamera = false
        focusTimer?.cancel()
    }

    /**
     * shutdown the camera manager
     */
    fun release() {
        // Cancelled first so the timer stops queuing focus calls against a camera that is being
        // unbound.
        focusTimer?.cancel()
        focusTimer = null

        previewView.removeAllViewsInLayout()

        try {
            // get() blocks until the provider is ready; the executor then gets one second to
            // finish a running frame before being forced down, and any failure is reported and
            // still forces the shutdown. The executor is a val, so it is not replaced afterwards.
            ProcessCameraProvider.getInstance(context).get().unbindAll()
            executor.shutdown()
            if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                executor.shutdownNow()
            }
        } catch (e: Throwable) {

            callback?.onError(e.cause, e.message)
            e.printStackTrace()
            executor.shutdownNow()
        }
    }

    /**
     * Refocuses every 1000 ms starting at once, at the horizontal centre of the window and 40%
     * down the overlay height, e.g. y = 240 when the overlay reports none and 600 is used. Each
     * tick hops to the main thread through lifecycleScope and passes canAnim = false so no focus
     * animation is drawn.
     */
    private fun startFocusTimer() {
        focusTimer?.cancel()

        focusTimer = Timer()
        focusTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    focusAt(
                        (windowBounds.width() / 2).toFloat(),
                        ((faceOverlay?.uselessAnimHeight ?: 600) * 0.4).toFloat(),
                        canAnim = false
                    )
                }
            }
        }, 0, 1000)
    }

    /**
     * Caps the short side at PIC_SIZE and derives the long side from the screen shape. Portrait
     * 1080x2400: ratio 0.45 is not above 0.7, so 720 / 0.5625 gives Size(720, 1280); portrait
     * 1200x1600: 0.75 gives 720 / 0.75 = Size(720, 960). Landscape 2400x1080 gives Size(1280,
     * 720), with the long side first.
     */
    private fun computeTargetSize(context: Context): Size {
        val displayMetrics: DisplayMetrics = context.resources.displayMetrics
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels

        Logger.instance.logVerbose("displayMetrics:%d x %d".format(width, height))
        val isPortrait: Boolean = width < height
        val previewWidth = Math.min(if (isPortrait) width else height, PIC_SIZE)
        val previewHeight: Int

        if (isPortrait) {
            if (width.toFloat() / height > 0.7) {
                previewHeight = (previewWidth / RATIO_4_3_VALUE.toFloat()).toInt()
            } else {
                previewHeight = (previewWidth / RATIO_16_9_VALUE.toFloat()).toInt()
            }
        } else {
            if (height.toFloat() / width > 0.7) {
                previewHeight = (previewWidth / RATIO_4_3_VALUE).toInt()
                return Size(previewHeight, previewWidth).also {
                    Logger.instance.logVerbose("targetSize:${it}")
                }
            } else {
                previewHeight = (previewWidth / RATIO_16_9_VALUE).toInt()
                return Size(previewHeight, previewWidth).also {
                    Logger.instance.logVerbose("targetSize:${it}")
                }
            }
        }

        return Size(previewWidth, previewHeight).also {
            Logger.instance.logVerbose("targetSize:${it}")
        }
    }

    /**
     * View coordinates are mapped to a sensor point by the PreviewView factory; before a camera is
     * bound this returns without doing anything, and failures go to callback instead of being
     * thrown.
     */
    private fun focusAt(x: Float, y: Float, canAnim: Boolean = true) {
        try {
            val camera = camera ?: return
            val meteringPointFactory = previewView.meteringPointFactory
            val autoFocusPoint = meteringPointFactory.createPoint(x, y)
            val focusAction = FocusMeteringAction.Builder(autoFocusPoint).build()
            camera.cameraControl.startFocusAndMetering(focusAction)
            if (canAnim) {
                faceOverlay?.startFocus(x, y)
            }
        } catch (e: Exception) {

            callback?.onError(e.cause, e.message)
            e.printStackTrace()
        }
    }

    /**
     * null counts as false; startImageAnalysis reads the flag on every frame, so the change
     * applies from the next frame.
     */
    fun setEnableTakeBitmap(enable: Boolean?) {
        ocrOption.enableTakeBitmap = enable ?: false
    }

    /**
     * Replaces whichever analyzer is installed; nothing happens before startCamera or
     * startDefaultAnalyzer has created imageAnalysis.
     */
    fun setAnalyzer(analysis : ImageAnalysis.Analyzer) {
        imageAnalysis?.setAnalyzer(executor, analysis)
    }

    @SuppressLint("RestrictedApi")
    @Synchronized
    fun openCamera(cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA) {
        // Read only for the log line.
        val status = camera?.cameraInfo?.cameraState?.value?.type
        Logger.instance.logInfo("openCamera ${cameraEnabled} >> 当前摄像头状态: ${status}")
        if (!cameraEnabled) {
            return
        }
        try {
            cameraProviderFuture = ProcessCameraProvider.getInstance(context)
            Logger.instance.logInfo("openCamera")

            cameraProviderFuture?.let { future ->
                future.addListener({
                    bindCameraProvider(future, cameraSelector)
                }, ContextCompat.getMainExecutor(context))
            }
            faceOverlay?.openCamera = true
        } catch (e: Throwable) {
            callback?.onError(e.cause, e.message)
            e.printStackTrace()
        }
    }

    /**
     * Runs as the future's listener, so get() returns the completed provider without waiting. If
     * no usable camera is found it returns after unbinding, with no preview and no error callback.
     */
    private fun bindCameraProvider(future: ListenableFuture<ProcessCameraProvider>, cameraSelector: CameraSelector) {
        try {
            Logger.instance.logInfo("openCamera : ${future.isCancelled}")
            cameraProvider = future.get()
            // must unbind the use-cases before re-binding them
            cameraProvider?.unbindAll()

            this.cameraSelector = resolveCameraSelector(cameraSelector) ?: return
            this.rotationDegrees = if (this.cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) { 90 } else { 270 }
            startCamera()
        } catch (e: Throwable) {
            callback?.onError(e.cause, e.message)
            e.printStackTrace()
        }
    }

    /**
     * 根据当前camera 兼容未检测到摄像头的情况
     */
    private fun resolveCameraSelector(selector: CameraSelector): CameraSelector? {
        var resolved = selector
        if (selector == CameraSelector.DEFAULT_BACK_CAMERA) {
            val hasBackCamera = cameraProvider?.hasCamera(selector) ?: false
            if (!hasBackCamera) {
                resolved = CameraSelector.DEFAULT_FRONT_CAMERA
                Logger.instance.logInfo("拍照: 想用后置摄像头, 但是没有, 于是切换成前置摄像头")
            }
        }
        if (selector == CameraSelector.DEFAULT_FRONT_CAMERA) {
            val hasFrontCamera = cameraProvider?.hasCamera(selector) ?: false
            if (!hasFrontCamera) {
                resolved = CameraSelector.DEFAULT_BACK_CAMERA
                Logger.instance.logInfo("拍照: 想用前置摄像头, 但是没有, 于是切换成后置摄像头")
            }
        }
        when (cameraSelector) {
            CameraSelector.DEFAULT_FRONT_CAMERA -> {
                Logger.instance.logInfo("拍照: 前置摄像头")
            }

            CameraSelector.DEFAULT_BACK_CAMERA -> {
                Logger.instance.logInfo("拍照: 后置摄像头")
            }

            else -> {
                Logger.instance.logInfo("拍照: 不知道用什么摄像头")
            }
        }
        val hasResolvedCamera = cameraProvider?.hasCamera(resolved) ?: false
        return if (hasResolvedCamera) {
            resolved
        } else {
            null
        }
    }

    /**
     * Only affects later calls to openCamera and startDefaultAnalyzer.
     */
    fun setCameraEnabled(enable: Boolean) {
        cameraEnabled = enable
    }

    @SuppressLint("UnsafeOptInUsageError")
    fun startDefaultAnalyzer() {
        if (!cameraEnabled) {
            return
        }

        when (ocrOption.ocrType) {
            OcrType.VIDEO, OcrType.CAMERA -> {
                Logger.instance.logInfo("拍照和摄像不需要识别")
            }

            else -> {
                if (imageAnalysis == null) {
                    imageAnalysis = ImageAnalysis.Builder()
                        .setTargetResolution(computeTargetSize(this.context))
                        .setTargetRotation(
                            // 设置相机输出旋转
                            preview?.targetRotation ?: 0
                        ).setBackpressureStrategy(
                            // 只保留最新的一帧
                            ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
                        )
                        .setBackgroundExecutor(ImageAnalysisExecutor(callback))

                        .build()
                }
                imageAnalysis?.setAnalyzer(executor) { imgProxy ->
                    startImageAnalysis(imgProxy)
                }
            }
        }
    }

    /**
     * Each frame starts a lazy coroutine on Dispatchers.Default; starting it lazily lets
     * invokeOnCompletion be attached before the body runs, so the proxy is closed on every ending:
     * normal finish, early return, cancellation or exception. Because the proxy stays open until
     * the job completes, the delay after a hit holds back the next frame under
     * STRATEGY_KEEP_ONLY_LATEST.
     */
    private fun startImageAnalysis(imgProxy: ImageProxy) {
        lifecycleOwner.lifecycle.coroutineScope.launch(Dispatchers.Default + ExceptionHandler { _, throwable ->
                callback?.onError(throwable.cause, throwable.message)
                throwable.printStackTrace()
                showWarning(throwable.message)
                imgProxy.close()
        },
            CoroutineStart.LAZY) {
            val mediaImage: Image? = imgProxy.image
            if (mediaImage == null) {
                Logger.instance.logInfo("识别:图片有问题")

                return@launch
            }

            mediaImage.cropRect = ocrOption.rect

            // Rotation 0 here, whereas processFrame passes rotationDegrees.
            val image = InputImage.fromMediaImage(mediaImage, 0)
            val ocr = analyzer.analyze(image)
            // Without enableTakeBitmap any bitmap the analyzer produced is recycled and dropped
            // before posting; otherwise the result carries either the frame bytes or a bitmap.
            if (!ocrOption.enableTakeBitmap) {
                ocr.bitmap?.recycle()
                ocr.bitmap = null
            } else {
                // 使用android的api yuv直接转换
                if (ocrOption.needByteArray) {
                    ocr.byteArray = ImageProxyConverter.toByteArray(imgProxy)
                } else {
                    var bitmap: Bitmap? = null
                    // API 23 and above convert the full YUV frame into a new ARGB bitmap; older
                    // versions snapshot the PreviewView instead, which has to be read on the main
                    // thread.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        bitmap = Bitmap.createBitmap(mediaImage.width, mediaImage.height, Bitmap.Config.ARGB_8888)
                        bitmapConverter.convertToBitmap(mediaImage, bitmap!!)
                    } else {
                        bitmap = withContext(Dispatchers.Main) {
                            previewView.bitmap
                        }
                    }
                    ocr.bitmap = bitmap
                }
            }

            // postValue hands over to the main thread, and when posts arrive faster than observers
            // run only the latest one reaches them.
            liveData.postValue(ocr)

            // Pauses only after a barcode or QR hit and only for a non-null, non-zero delay, e.g.
            // 1000 ms with the defaults.
            if (!ocr.barcodes.isNullOrEmpty() || !ocr.qrCodes.isNullOrEmpty()) {
                if (ocrOption.delay != null && ocrOption.delay != 0L) {
                    delay(ocrOption.delay!!)
                }
            }
        }.also { job ->
            job.invokeOnCompletion {
                if (it != null) callback?.onError(it.cause, it.message)
                imgProxy.close()
            }

            job.start()
        }
    }

    /**
     * Handles one frame of a recognize request. showCapture saves the whole frame as "ocrPic" and
     * ends. Otherwise the first barcode decides: with takePic every outcome ends with a callback,
     * and a missing code saves the frame through decodeAndSave. Without takePic only a found value
     * with a saved file ends the request; empty frames, missing codes, failed saves and exceptions
     * leave the flag false so the next frame is tried.
     */
    private fun processFrame(showCapture: Boolean, callBack: (String?, String?) -> Unit, takePic: Boolean, imgProxy: ImageProxy) {
        if (analyzing.get()) {
            imgProxy.close()
            return
        }

        if (showCapture) {
            val mediaImage: Image? = imgProxy.image
            if (mediaImage == null) {
                Logger.instance.logInfo("ssssssssssssssssss识别:当前帧为空，无法解析")
                callBack.invoke(null, null)
            } else {
                try {
                    val image = InputImage.fromMediaImage(mediaImage, rotationDegrees)
                    val bitmap = ImageConvertUtils.getInstance().convertToUpRightBitmap(image)
                    val picFile = ImageSaver.instance.buildFilePath(context, "ocrPic")
                    // Any old file with that name is deleted first, so a failed save cannot leave
                    // a stale image behind under the same name.
                    File(picFile).apply {
                        if (exists()) {
                            delete()
                        }
                    }

                    val result = ImageSaver.instance.saveBitmap(context, picFile, bitmap, ocrOption)
                    if (result) {
                        callBack.invoke(null, picFile)
                        Logger.instance.logInfo("ssssssssssssssssss识别:图片保存成功")
                    } else {
                        callBack.invoke(null, null)
                        Logger.instance.logInfo("ssssssssssssssssss识别:图片保存失败")
                    }
                    bitmap?.recycle()
                } catch (e: Throwable) {
                    e.printStackTrace()
                    callBack.invoke(null, null)
                    Logger.instance.logInfo("ssssssssssssssssss识别:图片获取失败")
                }
            }
            analyzing.set(true)
            imgProxy.close()

            return
        }

        val mediaImage: Image? = imgProxy.image
        if (mediaImage == null) {
            Logger.instance.logInfo("ssssssssssssssssss识别:当前帧为空，无法解析")

            if (takePic) {
                callBack.invoke(null, null)
                analyzing.set(true)
            }
            imgProxy.close()
            return
        }

        val image = InputImage.fromMediaImage(mediaImage, rotationDegrees)
        val ocr = analyzer.analyze(image)

        if (ocr.barcodes.isNullOrEmpty()) {
            Logger.instance.logInfo("ssssssssssssssssss识别:barcodeList识别为空")

            if (takePic) {
                decodeAndSave(callBack, image)
            }
            imgProxy.close()
            return
        }

        // Only the first barcode is used; qrCodes are not consulted in this path.
        val displayValue = ocr.barcodes!![0].displayValue
        if (displayValue.isNullOrBlank()) {
            Logger.instance.logInfo("ssssssssssssssssss识别:displayValue识别为空")
            if (takePic) {
                decodeAndSave(callBack, image)
            }
            imgProxy.close()
            return
        }

        try {
            val bitmap = ImageConvertUtils.getInstance().getUpRightBitmap(image)
            // The decoded value becomes the file name after toFileNameComponent strips path
            // separators and control characters.
            val picFile = ImageSaver.instance.buildFilePath(context, toFileNameComponent(displayValue))
            File(picFile).apply {
                if (exists()) {
                    delete()
                }
            }

            val result = ImageSaver.instance.saveBitmap(context, picFile, bitmap, ocrOption)
            if (takePic) {
                // callBack with takePic == true means that it will receive displayValue and picFile purely
                if (result) {
                    Logger.instance.logInfo("ssssssssssssssssss识别:图片保存成功")
                    callBack.invoke(displayValue, picFile)
                } else {
                    Logger.instance.logInfo("ssssssssssssssssss识别:图片保存失败")
                    callBack.invoke(displayValue, null)
                }
                bitmap?.recycle()
                analyzing.set(true)
            } else {
                if (result) {
                    callBack.invoke(displayValue, picFile)
                    analyzing.set(true)
                } else {
                    bitmap?.recycle()
                    // The partial file is removed before scanning continues, so a later success
                    // starts from no file.
                    File(picFile).apply {
                        if (exists()) {
                            delete()
                        }
                    }
                    Logger.instance.logInfo("ssssssssssssssssss识别:图片保存失败,继续解析")
                    imgProxy.close()
                    return
                }
            }

        } catch (e: Throwable) {
            Logger.instance.logInfo("ssssssssssssssssss识别:图片获取失败")
            e.printStackTrace()

            if (takePic) {
                callBack.invoke(null, null)
                analyzing.set(true)
            }
        }
        imgProxy.close()
    }

    /**
     * A new Preview is built on every bind, while imageAnalysis is reused if it exists.
     * bindToLifecycle returns the Camera kept for focus and torch; when cameraProvider is null,
     * camera becomes null.
     */
    @SuppressLint("RestrictedApi")
    private fun startCamera() {
        preview =
            Preview.Builder()
                .setTargetResolution(computeTargetSize(this.context)) //图片需要的尺寸
                .build()

        try {
            // A variable number of use-cases can be passed here
            camera = when (ocrOption.ocrType) {
                OcrType.VIDEO -> {
                    // 25 fps at 3 * 1024 * 1024 = 3,145,728 bits per second; no ImageAnalysis is
                    // bound in this mode, so recognize has no frames to work with.
                    videoCapture = VideoCapture.Builder()
                        .setVideoFrameRate(25) // 帧率 25fps
                        .setBitRate(3 * 1024 * 1024) // 比特率
                        .build()
                    cameraProvider?.bindToLifecycle(lifecycleOwner, cameraSelector, videoCapture, preview)
                }

                // Frames are closed as soon as they arrive so the stream keeps flowing until
                // recognize installs processFrame on the same imageAnalysis.
                OcrType.CAMERA -> {
                    if (ocrOption.isOcrOptimize) {
                        startFocusTimer()
                    }

                    if (imageAnalysis == null) {
                        imageAnalysis = ImageAnalysis.Builder()
                            .setTargetResolution(computeTargetSize(this.context))
                            .setTargetRotation(
                                // 设置相机输出旋转
                                preview?.targetRotation ?: 0
                            ).setBackpressureStrategy(
                                // 只保留最新的一帧
                                ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
                            )
                            .setBackgroundExecutor(ImageAnalysisExecutor(callback))
                            .build()
                    }

                    // 拍照模式不做识别，直接丢弃帧
                    imageAnalysis?.setAnalyzer(executor) { imgProxy ->
                        imgProxy.close()
                    }
                    cameraProvider?.bindToLifecycle(
                        lifecycleOwner, cameraSelector, preview, imageAnalysis
                    )
                }

                else -> {
                    // Must run before binding because it is what creates imageAnalysis for these
                    // types.
                    startDefaultAnalyzer()
                    if (ocrOption.isOcrOptimize) {
                        startFocusTimer()
                    }

                    cameraProvider?.bindToLifecycle(
                        lifecycleOwner, cameraSelector, preview, imageAnalysis
                    )
                }
            }
            // Preview frames only reach the screen once the view's surface provider is attached.
            preview?.setSurfaceProvider(previewView.surfaceProvider)
        } catch (e: Throwable) {
            callback?.onError(e.cause, e.message)
            e.printStackTrace()
        }
    }

    @SuppressLint("RestrictedApi")
    fun startVideoRecording() {
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // 没有录音权限
            return
        }

        // 视频文件路径
        val externalFilePath = context.externalCacheDir?.toString() ?: return
        val videoFilePath = externalFilePath + File.separator + System.currentTimeMillis() + ".mp4"
        if (videoCapture != null) {
            //构建输出的文件配置
            val outputFileOptions = VideoCapture.OutputFileOptions.Builder(
                File(videoFilePath)
            ).build()

            //开始录像
            videoStopRequested = false
            videoCapture!!.startRecording(outputFileOptions, CameraXExecutors.mainThreadExecutor(),
                object : VideoCapture.OnVideoSavedCallback {
                    // A failed recording removes its file and posts nothing.
                    override fun onError(videoCaptureError: Int, message: String, cause: Throwable?) {
                        Logger.instance.logError("onError: $message")
                        File(videoFilePath).delete()
                    }

                    override fun onVideoSaved(outputFileResults: VideoCapture.OutputFileResults) {
                        Logger.instance.logInfo("视频已保存到: ${outputFileResults.savedUri?.path}")
                        if (videoStopRequested) {
                            File(videoFilePath).delete()
                            videoStopRequested = false
                        } else {
                            liveData.postValue(
                                OcrResult(
                                    ocrType = OcrType.VIDEO, videoPath = outputFileResults.savedUri?.path
                                )
                            )
                        }
                    }
                })
        }
    }

    /**
     * The flag must be set before stopping, so that onVideoSaved, which arrives later on the main
     * thread, deletes the file; calling stopVideoRecording alone keeps the file and posts its
     * path.
     */
    fun requestVideoStop() {
        videoStopRequested = true
        stopVideoRecording()
    }

    @SuppressLint("RestrictedApi")
    fun stopVideoRecording() {
        try {
            videoCapture?.apply { this.stopRecording() }
        } catch (e: Throwable) {
            callback?.onError(e.cause, e.message)
            e.printStackTrace()
        }
    }

    /**
     * 识别当前帧
     * @param showCapture 为true时直接保存整帧图片，不做条码识别
     * @param takePic 为true时本次识别无论成功与否都会回调并结束
     * @param callBack 回调识别到的内容和图片路径
     */
    @SuppressLint("UnsafeOptInUsageError")
    fun recognize(showCapture: Boolean = false, takePic: Boolean = false, callBack: (displayValue: String?, picFile: String?) -> Unit) {
        // After this line the flag is false whether or not a request was already armed, so a
        // repeated call replaces the pending callback and options.
        analyzing.compareAndSet(true, false)

        if (analyzing.get()) {
            Logger.instance.logInfo("ssssssssssssssssss识别:进入识别，正在解析跳过")
            return
        }

        Logger.instance.logInfo("ssssssssssssssssss识别:进入识别，imageAnalysis是否为空：${imageAnalysis == null}")
        imageAnalysis?.setAnalyzer(executor) { imgProxy ->
            processFrame(showCapture, callBack, takePic, imgProxy)
        }
    }

    fun showWarning(msg: String?) {
        faceOverlay?.warnStr = msg
    }

    /**
     * Backslash, slash and U+0000 to U+001F become underscores, and "." or ".." become "_" or
     * "__", so the value cannot point to another directory; e.g. "a/b\c" gives "a_b_c". Other
     * characters are kept.
     */
    private fun toFileNameComponent(value: String): String {
        val name = value.replace(Regex("[\\\\/\\u0000-\\u001f]"), "_")
        return if (name == "." || name == "..") name.replace('.', '_') else name
    }

    /**
     * Saves the whole upright frame as "empty", answers with (null, path) or (null, null), and
     * always ends the request by setting analyzing to true, even after a failure.
     */
    private fun decodeAndSave(callBack: (String?, String?) -> Unit, image: InputImage) {
        try {
            val bitmap = ImageConvertUtils.getInstance().getUpRightBitmap(image)
            var picFile = ImageSaver.instance.buildFilePath(context, "empty")
            File(picFile).apply {
                if (exists()) {
                    delete()
                }
            }
            val result = ImageSaver.instance.saveBitmap(context, picFile, bitmap, ocrOption)
            if (result) {
                callBack.invoke(null, picFile)
            } else {
                callBack.invoke(null, null)
            }
            bitmap?.recycle()
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger.instance.logInfo("ssssssssssssssssss识别:图片获取失败")
            callBack.invoke(null, null)
        }
        analyzing.set(true)
    }

    /**
     * Does nothing until a camera has been bound.
     */
    fun enableTorch(enable : Boolean) {
        camera?.cameraControl?.enableTorch(enable)
    }
}
