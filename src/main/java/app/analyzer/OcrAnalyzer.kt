/*
 * Per-frame recognizers over ML Kit barcode scanning: each subclass builds one scanner limited to
 * its formats at construction and wraps the awaited result in an app.ocr.OcrResult tagged with its
 * OcrType. The caller chooses a subclass for the camera mode and calls analyze from a worker
 * thread.
 */
package app.analyzer

import app.ocr.CameraOcrManager.OcrType
import app.ocr.OcrResult
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * 单帧识别器；识别会阻塞，须在后台线程调用
 */
abstract class OcrAnalyzer {
    abstract fun analyze(image: InputImage): OcrResult

    /**
     * Builds an ML Kit barcode client restricted to the given formats; the signature requires at
     * least one.
     */
    protected fun client(format: Int, vararg more: Int) =
        BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(format, *more).build())
}

/** 一维条码 */
class BarcodeAnalyzer : OcrAnalyzer() {
    private val scanner = client(
        Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_93, Barcode.FORMAT_CODABAR,
        Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_ITF, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E
    )

    /**
     * Tasks.await blocks until scanning ends and rethrows a failed scan as an ExecutionException.
     */
    override fun analyze(image: InputImage) =
        OcrResult(OcrType.BARCODE, barcodes = Tasks.await(scanner.process(image)))
}

/** 二维码，结果在 qrCodes */
class QrCodeAnalyzer : OcrAnalyzer() {
    private val scanner = client(Barcode.FORMAT_QR_CODE)

    /**
     * QR results go in qrCodes while the other subclasses fill barcodes, so readers must check the
     * field for the type.
     */
    override fun analyze(image: InputImage) =
        OcrResult(OcrType.QRCODE, qrCodes = Tasks.await(scanner.process(image)))
}

/** 二维码与条码，结果都在 barcodes */
class QrCodeBarcodeAnalyzer : OcrAnalyzer() {
    private val scanner = client(Barcode.FORMAT_ALL_FORMATS)

    override fun analyze(image: InputImage) =
        OcrResult(OcrType.QRCODE_BARCODE, barcodes = Tasks.await(scanner.process(image)))
}

/** 录像不做识别 */
class VideoAnalyzer : OcrAnalyzer() {
    /**
     * Only the type is set, so the frame is never scanned.
     */
    override fun analyze(image: InputImage) = OcrResult(OcrType.VIDEO)
}
