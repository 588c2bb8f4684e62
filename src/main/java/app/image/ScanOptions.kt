package app.image

import nb.b_2

object ScanOptions {
    /**
     * scanType 0 selects 1, scanType 1 selects 256, and any other value selects both.
     */
    fun buildScanOptions(scanType: Int): b_2 {
        val option: b_2
        option = when (scanType) {
            0 -> {
                b_2.a_2()
                    .b(1)
                    .a()
             }
            1 -> {
                b_2.a_2()
                    .b(256)
                    .a()
             }
            else -> {
                b_2.a_2()
                    .b(1, 256)
                    .a()
             }
        }
        return option
    }
}
