package app.result

import android.graphics.Bitmap
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.label.ImageLabel
import com.google.mlkit.vision.objects.DetectedObject
import com.google.mlkit.vision.text.Text

/**
 * 面单识别结果：条码、帧图片、物体、标签与文字
 */
class OcrResult(
    val barcodes: List<Barcode>?,
    val bitmap: Bitmap?,
    val objects: List<DetectedObject>?,
    val labels: List<ImageLabel>?,
    val visionText: Text?
)
