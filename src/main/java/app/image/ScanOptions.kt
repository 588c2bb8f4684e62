/*
 * Maps an integer scan type to ML Kit barcode scanner options limited to CODE_128, QR codes, or
 * both, and builds a new options object on each call.
 */
package app.image

import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode

object ScanOptions {
    val instance get() = this

    /**
     * scanType 0 selects CODE_128, scanType 1 selects QR_CODE, and any other value selects both.
     */
    fun buildScanOptions(scanType: Int): BarcodeScannerOptions {
        return when (scanType) {
            0 -> {
                BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_CODE_128)
                    .build()
             }
            1 -> {
                BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build()
             }
            else -> {
                // Reached for every value other than 0 and 1, such as 2 or -1, so an unknown type
                // scans both formats.
                BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_CODE_128, Barcode.FORMAT_QR_CODE)
                    .build()
             }
        }
    }
}
