/*
 * Three CameraX frame analyzers that differ only in which static ScanObjectView routine receives
 * each ImageProxy along with the bound view; the second and third also forward a callback that
 * gets an app.result.OcrResult or null.
 */
package app.analyzer

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import app.result.OcrResult
import com.obreno.ocr.view.ScanObjectView

/** 帧分析：把每帧交给 ScanObjectView 的检测器 */
class FrameAnalyzer(private val view: ScanObjectView) : ImageAnalysis.Analyzer {
    override fun analyze(image: ImageProxy) = ScanObjectView.analyzeFrame(view, image)
}

/** 帧回调：识别到条码的帧回调结果 */
class CallbackFrameAnalyzer(private val view: ScanObjectView, private val callBack: (OcrResult?) -> Unit) : ImageAnalysis.Analyzer {
    override fun analyze(image: ImageProxy) = ScanObjectView.decodeFrameWithCallbackAsync(view, callBack, image)
}

/** 计数识别：识别到条码或空帧达到上限时回调一次 */
class CountedFrameAnalyzer(private val view: ScanObjectView, private val callBack: (OcrResult?) -> Unit) : ImageAnalysis.Analyzer {
    override fun analyze(image: ImageProxy) = ScanObjectView.decodeFrameCountedAsync(view, callBack, image)
}
