/*
 * Shows a full-screen back-camera preview and scans each frame for QR, Aztec or Data Matrix codes,
 * handing the first VDS payload found to onPayload. A DisposableEffect keyed on the lifecycle
 * owner builds the camera use cases, the analyzer thread and the ML Kit scanner, and releases them
 * on dispose. Two atomic flags are shared by the analyzer thread and the main thread. One stops
 * all work after disposal, and the other keeps the payload from being delivered twice. The status
 * message is Compose state that the callbacks set and the bottom column shows.
 */
package com.garlator.vdsverifier

import androidx.activity.compose.BackHandler
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@Composable
fun ScannerScreen(onPayload: (ByteArray) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val previewView = remember { PreviewView(context) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer lives as long as the effect, so it reads this state to call the latest
    // onPayload instead of the one captured when the effect started.
    val currentOnPayload = rememberUpdatedState(onPayload)
    val message = remember { mutableStateOf("Keep the entire barcode and white border visible.") }
    BackHandler(onBack = onClose)

    DisposableEffect(lifecycleOwner) {
        // One thread means frames are analyzed one at a time; it is shut down in onDispose.
        val executor = Executors.newSingleThreadExecutor()
        // Checked by the provider listener, the analyzer and the main-thread callbacks, so none of
        // them start camera work or update state once the screen is gone.
        val disposed = AtomicBoolean(false)
        // Set once a payload has been handed to onPayload, so it is delivered only once
        val returned = AtomicBoolean(false)
        // Filled only when the provider future resolves, so onDispose can unbind; it stays null if
        // disposal comes first.
        var cameraProvider: ProcessCameraProvider? = null
        val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_AZTEC, Barcode.FORMAT_DATA_MATRIX)
                .build()
        )
        val preview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
        // KEEP_ONLY_LATEST drops frames that arrive while one is still being scanned, so slow
        // scans never queue up.
        val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            // The effect may already be disposed when the provider future completes, and binding
            // then would start the camera for a screen that is gone.
            if (disposed.get()) return@addListener
            try {
                cameraProvider = providerFuture.get()
                analysis.setAnalyzer(executor) { imageProxy ->
                    val mediaImage = imageProxy.image
                    // Every ImageProxy must be closed or the camera stops delivering frames, so
                    // each branch below closes it.
                    if (mediaImage == null || returned.get() || disposed.get()) {
                        imageProxy.close()
                        return@setAnalyzer
                    }
                    try {
                        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
                        scanner.process(image)
                            .addOnSuccessListener { barcodes ->
                                val payload = barcodes.firstNotNullOfOrNull { vdsPayload(it.rawBytes) }
                                // Results go to the main thread, where the Compose state and the
                                // onPayload callback are used.
                                ContextCompat.getMainExecutor(context).execute {
                                    if (disposed.get()) return@execute
                                    when {
                                        // compareAndSet lets only one frame win even if several
                                        // successes are queued. copyOf gives the receiver its own
                                        // array.
                                        payload != null && returned.compareAndSet(false, true) -> currentOnPayload.value(payload.copyOf())
                                        // Runs only when barcodes were seen but none held a
                                        // payload; frames without any barcode leave the message as
                                        // it is.
                                        !returned.get() && barcodes.isNotEmpty() -> message.value = "No binary VDS-C payload found. Use a VDS-C QR."
                                    }
                                }
                            }
                            .addOnFailureListener { if (!disposed.get()) message.value = "Could not read this frame. Hold the barcode steady and retry." }
                            .addOnCompleteListener { imageProxy.close() }
                    } catch (_: Exception) {
                        imageProxy.close()
                    }
                }
                cameraProvider?.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (_: Exception) {
                message.value = "Camera unavailable. Check camera permission or try another device."
            }
        }, ContextCompat.getMainExecutor(context))
        // disposed is set before cleanup so callbacks already in flight turn into no-ops.
        onDispose { disposed.set(true); analysis.clearAnalyzer(); cameraProvider?.unbind(preview, analysis); scanner.close(); executor.shutdown() }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView({ previewView }, Modifier.fillMaxSize())
        // This white square is drawn over the preview only; analysis still uses the whole frame.
        Box(Modifier.align(Alignment.Center).size(260.dp).border(2.dp, Color.White))
        Column(Modifier.align(Alignment.BottomCenter).padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message.value, color = Color.White)
            Button(onClick = onClose) { Text("Back") }
        }
    }
}

/**
 * The VDS-C payload that a barcode's raw bytes carry, or null. Bytes that begin with the 0xDC marker
 * are the payload. A QR code's raw bytes are its data codewords: a byte-mode segment starts with
 * mode 0100 and a byte count of 8 bits (versions 1-9) or 16 bits (versions 10-40), and its bytes
 * follow 4 bits off the byte boundary.
 */
fun vdsPayload(rawBytes: ByteArray?): ByteArray? {
    if (rawBytes == null || rawBytes.isEmpty()) return null
    if (rawBytes[0].toInt() and 0xff == 0xdc) return rawBytes
    if (rawBytes[0].toInt() shr 4 and 0xf != 4) return null
    fun bits(from: Int, count: Int) = (from until from + count).fold(0) { value, bit -> value shl 1 or (rawBytes[bit / 8].toInt() shr (7 - bit % 8) and 1) }
    // The 16-bit count is tried first: read from a code with an 8-bit count, it takes in the first
    // payload byte 0xDC and so asks for at least 476 bytes, more than versions 1-9 hold.
    for (countBits in listOf(16, 8)) {
        val start = 4 + countBits
        val count = if (start <= rawBytes.size * 8) bits(4, countBits) else 0
        if (count == 0 || start + count * 8 > rawBytes.size * 8) continue
        val payload = ByteArray(count) { bits(start + it * 8, 8).toByte() }
        if (payload[0].toInt() and 0xff == 0xdc) return payload
    }
    return null
}
