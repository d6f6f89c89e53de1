/*
 * Stand-in for CameraX's androidx.camera.core (the camera can't run here): the use cases that
 * ScannerScreen builds, with the members it calls. ProcessCameraProvider feeds ImageAnalysis its
 * frames.
 */
package androidx.camera.core

import android.media.Image
import java.util.concurrent.Executor

abstract class UseCase

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

/** A frame lent to the analyzer; the camera sends no other frame until it is closed. */
interface ImageProxy {
    val image: Image?
    val imageInfo: ImageInfo
    fun close()
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    var analyzer: Pair<Executor, Analyzer>? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
    }

    /** The stand-in sends a frame only once the last one is closed, so only the latest is kept anyway. */
    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
