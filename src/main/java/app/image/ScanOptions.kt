package app.image

import com.google.mlkit.vision.barcode.BarcodeScannerOptions

object ScanOptions {
    val instance get() = this

    /**
     * scanType 0 selects 1, scanType 1 selects 256, and any other value selects both.
     */
    fun buildScanOptions(scanType: Int): BarcodeScannerOptions {
        return when (scanType) {
            0 -> {
                BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(1)
                    .build()
             }
            1 -> {
                BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(256)
                    .build()
             }
            else -> {
                BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(1, 256)
                    .build()
             }
        }
    }
}
