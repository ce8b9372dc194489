// Stand-in for ML Kit face detection (com.google.mlkit is not served). It finds no real faces:
// every picture holds one face covering the whole image, head straight.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class Face(val boundingBox: Rect, val headEulerAngleY: Float, val headEulerAngleZ: Float)

/** The options FaceEngine sets; a whole-image face meets any minimum size. */
class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setMinFaceSize(size: Float) = this
        fun build() = FaceDetectorOptions()
    }
    companion object { const val PERFORMANCE_MODE_FAST = 1 }
}

class FaceDetector internal constructor() {
    /** A finished task with the one whole-image face. */
    fun process(image: InputImage): Task<List<Face>> =
        Tasks.forResult(listOf(Face(Rect(0, 0, image.bitmap.width, image.bitmap.height), 0f, 0f)))
}

object FaceDetection {
    @JvmStatic fun getClient(options: FaceDetectorOptions) = FaceDetector()
}
