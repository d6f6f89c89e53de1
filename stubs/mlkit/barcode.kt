/*
 * Stand-in for ML Kit's barcode scanner (its native detector can't run here): BarcodeScanning,
 * BarcodeScanner and BarcodeScannerOptions with the members ScannerScreen calls. process hands the
 * frame's luminance to ZXing for the formats that the options name and returns a real
 * play-services Task, whose listeners run on the main thread.
 */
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

class BarcodeScannerOptions private constructor(val formats: List<BarcodeFormat>) {
    class Builder {
        private var formats = emptyList<BarcodeFormat>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply {
            formats = (listOf(format) + moreFormats.toList()).mapNotNull {
                when (it) {
                    Barcode.FORMAT_QR_CODE -> BarcodeFormat.QR_CODE
                    Barcode.FORMAT_AZTEC -> BarcodeFormat.AZTEC
                    Barcode.FORMAT_DATA_MATRIX -> BarcodeFormat.DATA_MATRIX
                    else -> null
                }
            }
        }

        fun build() = BarcodeScannerOptions(formats)
    }
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {
    /**
     * Unlike ML Kit, which runs detection in the background, this decodes on the calling thread
     * and returns an already completed Task.
     */
    fun process(image: InputImage): Task<List<Barcode>> = try {
        val frame = image.mediaImage
        val plane = frame.planes[0]
        val buffer = plane.buffer
        val luminance = ByteArray(buffer.remaining()).also { buffer.get(it) }
        val source = PlanarYUVLuminanceSource(luminance, plane.rowStride, frame.height, 0, 0, frame.width, frame.height, false)
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to options.formats, DecodeHintType.TRY_HARDER to true)
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
        } catch (_: NotFoundException) {
            emptyArray()
        }
        Tasks.forResult(results.map { Barcode(it.rawBytes) })
    } catch (exception: Exception) {
        Tasks.forException(exception)
    }

    /**
     * Does nothing, where ML Kit's close releases the detector.
     */
    fun close() = Unit
}

object BarcodeScanning {
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}
