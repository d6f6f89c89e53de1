/*
 * Stand-in for ML Kit's InputImage (ML Kit's native detector can't run here): holds the camera
 * frame that BarcodeScanner.process reads.
 */
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image) {
    companion object {
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image)
    }
}
