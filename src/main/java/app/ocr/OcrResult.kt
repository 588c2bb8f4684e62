package app.ocr

import android.graphics.Bitmap
import com.google.mlkit.vision.barcode.common.Barcode

/**
 * 相机识别结果：条码/二维码、可选的帧图片或字节，录像时为视频路径
 */
class OcrResult(
    val ocrType: CameraOcrManager.OcrType,
    var barcodes: List<Barcode>? = null,
    var qrCodes: List<Barcode>? = null,
    var bitmap: Bitmap? = null,
    var byteArray: ByteArray? = null,
    val videoPath: String? = null
)
