package com.soldetor.easylife

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.Camera

/**
 * The front camera's preview frames as bitmaps, for FaceEnrollActivity and GuardService.
 * onFrame gets each frame and the camera's orientation, the rotation FaceEngine.embed takes.
 */
@Suppress("DEPRECATION")
class FrontCamera private constructor(val camera: Camera) {

    fun release() {
        camera.setPreviewCallback(null)
        camera.stopPreview()
        camera.release()
    }

    companion object {
        /** Opens the front camera and starts its frames; null when there is none or it can't be opened. */
        fun open(onFrame: (Bitmap, Int) -> Unit): FrontCamera? {
            val info = Camera.CameraInfo()
            val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
                Camera.getCameraInfo(it, info); info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
            } ?: return null
            val cam = try { Camera.open(id) } catch (e: RuntimeException) { return null }
            val rotation = info.orientation
            // Frames flow only while a preview target is set; the texture is never shown.
            cam.setPreviewTexture(SurfaceTexture(0))
            cam.setPreviewCallback { data, c ->
                val size = c.parameters.previewSize
                onFrame(nv21ToBitmap(data, size.width, size.height), rotation)
            }
            cam.startPreview()
            return FrontCamera(cam)
        }

        /** NV21 (a Y plane, then interleaved V and U at half resolution) to an ARGB bitmap. */
        fun nv21ToBitmap(d: ByteArray, w: Int, h: Int): Bitmap {
            val px = IntArray(w * h)
            for (y in 0 until h) for (x in 0 until w) {
                val lum = d[y * w + x].toInt() and 0xFF
                val uv = w * h + (y / 2) * w + (x and 1.inv())
                val v = (d[uv].toInt() and 0xFF) - 128
                val u = (d[uv + 1].toInt() and 0xFF) - 128
                val r = (lum + 1.402f * v).toInt().coerceIn(0, 255)
                val g = (lum - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
                val b = (lum + 1.772f * u).toInt().coerceIn(0, 255)
                px[y * w + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
        }
    }
}
