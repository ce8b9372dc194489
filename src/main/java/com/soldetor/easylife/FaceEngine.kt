/*
 * Turns a bitmap into a unit-length face embedding: ML Kit finds the largest face, the crop is
 * checked and scaled to 112 by 112, and a TFLite model loaded from assets maps it to 192 floats.
 * embed blocks on the detector through Tasks.await, so it must not run on the main thread. The
 * companion helpers compare embeddings by dot product and turn the best match against a saved list
 * into a 0 to 100 score.
 */
package com.soldetor.easylife

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import kotlin.math.sqrt
import org.tensorflow.lite.Interpreter

/** Google ML Kit face detection + on-device FaceNet (MobileFaceNet TFLite). No internet needed. */
class FaceEngine(ctx: Context) {
    /**
     * Fast mode, with a minimum face size of 0.25 as a fraction of the image width, so small faces
     * are not reported.
     */
    private val detector: FaceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setMinFaceSize(0.25f).build()
    )
    private val tflite: Interpreter
    init {
        val mapped = ctx.assets.openFd("mobilefacenet.tflite").use { afd ->
            // The model is memory-mapped straight from the asset's offset and length, which needs
            // the asset stored uncompressed in the APK. The mapping stays valid once it is closed.
            FileInputStream(afd.fileDescriptor).use { it.channel.map(FileChannel.MapMode.READ_ONLY, afd.startOffset, afd.declaredLength) }
        }
        tflite = Interpreter(mapped, Interpreter.Options().setNumThreads(2))
    }

    /** Returns an L2-normalised 192-d face embedding, or null if no usable face found. */
    fun embed(bmp: Bitmap, rotation: Int): FloatArray? {
        val rot = if (rotation != 0) Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height,
            Matrix().apply { postRotate(rotation.toFloat()) }, true) else bmp
        // The rotation is already applied to the bitmap, so ML Kit is given 0.
        val faces = Tasks.await(detector.process(InputImage.fromBitmap(rot, 0)))
        // When there are several faces, the one with the largest box area is used.
        val face = faces.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() } ?: return null
        // Reject a head turned or tilted more than 25 degrees.
        if (Math.abs(face.headEulerAngleY) > 25 || Math.abs(face.headEulerAngleZ) > 25) return null
        // Pad the face box by a tenth on each side, clipped to the image.
        val r = Rect(face.boundingBox)
        // Negative insets enlarge the box: a 200x250 box gains 20 px on the left and right and 25
        // px on the top and bottom, giving 240x300.
        r.inset(-r.width() / 10, -r.height() / 10)
        // intersect clips the box to the image in place and returns false when the box lies wholly
        // outside it.
        if (!r.intersect(0, 0, rot.width, rot.height)) return null
        // Skip faces narrower than 60 px.
        if (r.width() < 60) return null
        val faceBmp = Bitmap.createBitmap(rot, r.left, r.top, r.width(), r.height())
        val scaled = Bitmap.createScaledBitmap(faceBmp, 112, 112, true)
        // FaceNet normalisation: (px - 127.5) / 128  ->  [-1, 1]
        val input = ByteBuffer.allocateDirect(4 * 112 * 112 * 3).order(ByteOrder.nativeOrder())
        val px = IntArray(112 * 112); scaled.getPixels(px, 0, 112, 0, 0, 112, 112)
        // Pixels go in row by row in R, G, B order, filling exactly 112*112*3 floats; a value of 0
        // becomes about -0.996 and 255 about 0.996.
        for (c in px) {
            input.putFloat((((c shr 16) and 0xFF) - 127.5f) / 128f)
            input.putFloat((((c shr 8) and 0xFF) - 127.5f) / 128f)
            input.putFloat(((c and 0xFF) - 127.5f) / 128f)
        }
        val out = Array(1) { FloatArray(192) }
        tflite.run(input, out)
        return normalise(out[0])
    }

    companion object {
        fun normalise(v: FloatArray): FloatArray {
            var n = 0f; for (x in v) n += x * x
            // The floor of 1e-6 keeps an all-zero vector from dividing by zero.
            n = sqrt(n).coerceAtLeast(1e-6f)
            return FloatArray(v.size) { v[it] / n }
        }
        fun similarity(a: FloatArray, b: FloatArray): Float { var s = 0f; for (i in a.indices) s += a[i] * b[i]; return s } // cosine (both normalised)
        /** 0-100 face score: the best similarity against the saved embeddings. */
        fun score(face: FloatArray, saved: List<FloatArray>): Int {
            // An empty saved list scores 0, and toInt truncates, so a best similarity of 0.734
            // scores 73.
            val m = saved.maxOfOrNull { similarity(face, it) } ?: 0f
            return (m * 100).toInt()
        }
    }
}
