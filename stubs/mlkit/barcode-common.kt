/*
 * Stand-in for ML Kit's Barcode (ML Kit's native detector can't run here). rawBytes are ZXing's raw
 * bytes: for a QR code, its data codewords, as ML Kit gives them.
 */
package com.google.mlkit.vision.barcode.common

class Barcode(val rawBytes: ByteArray?) {
    companion object {
        const val FORMAT_DATA_MATRIX = 16
        const val FORMAT_QR_CODE = 256
        const val FORMAT_AZTEC = 4096
    }
}
