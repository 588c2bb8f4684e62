// Stand-in for ML Kit's barcode scanning client: decoding is handed on to ZXing, in the image's
// orientation and then turned a quarter, as ML Kit finds codes in any orientation.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.Closeable

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options.formats)

    @JvmStatic
    fun getClient() = BarcodeScanner(Barcode.FORMAT_ALL_FORMATS)
}

class BarcodeScanner internal constructor(private val formats: Int) : Closeable {
    private val zxingFormats = mapOf(
        Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
        Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93, Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
        Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
        Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8, Barcode.FORMAT_ITF to BarcodeFormat.ITF,
        Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE, Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
        Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E, Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
        Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC
    )

    /**
     * The task is already complete when returned here; ML Kit completes it later from background
     * detection.
     */
    fun process(image: InputImage): Task<List<Barcode>> = try {
        Tasks.forResult(decode(image))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /**
     * Closing releases nothing here; ML Kit's close frees the detector's resources.
     */
    override fun close() {}

    private fun decode(image: InputImage): List<Barcode> {
        val wanted = zxingFormats.filterKeys { formats == 0 || formats and it != 0 }
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to wanted.values.toList(), DecodeHintType.TRY_HARDER to true)
        var (lum, w, h) = luminance(image)
        repeat(2) {
            val source = PlanarYUVLuminanceSource(lum, w, h, 0, 0, w, h, false)
            val found = try {
                GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
            } catch (e: NotFoundException) {
                emptyArray()
            }
            if (found.isNotEmpty()) return found.map { r ->
                Barcode(wanted.entries.first { it.value == r.barcodeFormat }.key, r.text, r.text)
            }
            lum = ByteArray(w * h).also { out -> for (i in lum.indices) out[(i % w) * h + h - 1 - i / w] = lum[i] }
            w = h.also { h = w }
        }
        return emptyList()
    }

    private fun luminance(image: InputImage): Triple<ByteArray, Int, Int> {
        val media = image.mediaImage
        if (media != null) {
            val plane = media.planes[0]
            val out = ByteArray(media.width * media.height)
            for (i in out.indices) out[i] = plane.buffer.get((i / media.width) * plane.rowStride + (i % media.width) * plane.pixelStride)
            return Triple(out, media.width, media.height)
        }
        val bitmap = image.bitmapInternal!!
        val argb = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val out = ByteArray(argb.size) { i ->
            val c = argb[i]
            (((c shr 16 and 255) * 77 + (c shr 8 and 255) * 150 + (c and 255) * 29) shr 8).toByte()
        }
        return Triple(out, bitmap.width, bitmap.height)
    }
}
