/*
 * Stand-in for CameraX's ProcessCameraProvider (the camera can't run here). Once bound, it acts as
 * the back camera: it reads the picture in the image file named by the system property
 * camera.image and hands it to the bound ImageAnalysis's analyzer as a frame, one at a time, the
 * next only after the last is closed, until unbound. With no file set it delivers no frames. A
 * frame is an android.media.Image whose single plane holds the picture's luminance (Y8).
 */
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class ProcessCameraProvider private constructor() {
    @Volatile
    private var bound = emptyList<ImageAnalysis>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        val analyses = useCases.filterIsInstance<ImageAnalysis>()
        bound = analyses
        val path = System.getProperty(IMAGE_PROPERTY) ?: return
        val picture = ImageIO.read(File(path)) ?: throw IOException("Cannot read the camera image $path.")
        val luminance = ByteArray(picture.width * picture.height) {
            val rgb = picture.getRGB(it % picture.width, it / picture.width)
            ((rgb shr 16 and 0xff) * 299 + (rgb shr 8 and 0xff) * 587 + (rgb and 0xff) * 114).div(1000).toByte()
        }
        thread(isDaemon = true, name = "camera") {
            while (bound === analyses) {
                analyses.forEach { analysis ->
                    val (executor, analyzer) = analysis.analyzer ?: return@forEach
                    val closed = CountDownLatch(1)
                    val frame = Frame(picture.width, picture.height, luminance, closed)
                    if (runCatching { executor.execute { analyzer.analyze(frame) } }.isFailure) return@forEach
                    while (bound === analyses && !closed.await(50, TimeUnit.MILLISECONDS)) continue
                }
                Thread.sleep(FRAME_MILLIS)
            }
        }
    }

    fun unbind(vararg useCases: UseCase) {
        bound = bound.filterNot { it in useCases }
    }

    private class Frame(width: Int, height: Int, luminance: ByteArray, private val closed: CountDownLatch) : ImageProxy {
        override val imageInfo = object : ImageInfo {
            override val rotationDegrees = 0
        }
        override val image: Image = object : Image() {
            override fun getFormat() = ImageFormat.Y8
            override fun getWidth() = width
            override fun getHeight() = height
            override fun getTimestamp() = System.nanoTime()
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf<Plane>(object : Plane() {
                override fun getRowStride() = width
                override fun getPixelStride() = 1
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance).asReadOnlyBuffer()
            })
            override fun close() = this@Frame.close()
        }

        override fun close() = closed.countDown()
    }

    companion object {
        const val IMAGE_PROPERTY = "camera.image"
        private const val FRAME_MILLIS = 33L

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(ProcessCameraProvider()) }
    }
}
