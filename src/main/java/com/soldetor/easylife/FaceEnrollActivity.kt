package com.soldetor.easylife

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread

/** Saves the Easy Life user's face: a few embeddings from front camera frames go to Store.faces. */
class FaceEnrollActivity : Activity() {
    /** The open front camera; null when there is none. */
    var camera: FrontCamera? = null
        private set
    private lateinit var engine: FaceEngine
    private lateinit var preview: ImageView
    private lateinit var info: TextView
    private val samples = ArrayList<FloatArray>()
    private var busy = false

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val root = Ui.screen(this, "SAVE FACE", back = true)
        root.addView(Ui.help(this, "Hold the phone in front of the Easy Life user's face, in good light. Only face numbers are saved, never a photo."))
        preview = ImageView(this).also { root.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 320))) }
        info = Ui.text(this, "Look straight at the camera", 18f, true).also { root.addView(it) }
        if (!Perms.has(this, Manifest.permission.CAMERA)) { info.text = "No camera permission. Give it in Settings → Permissions."; return }
        engine = FaceEngine(this)
        camera = FrontCamera.open { bmp, rotation -> frame(bmp, rotation) }
        if (camera == null) info.text = "This phone has no front camera that can be opened."
    }

    private fun frame(bmp: Bitmap, rotation: Int) {
        preview.setImageBitmap(bmp); preview.rotation = rotation.toFloat()
        if (busy || samples.size >= SAMPLES) return
        busy = true
        thread {
            val face = try { engine.embed(bmp, rotation) } catch (e: Exception) { null }
            runOnUiThread {
                busy = false
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (face == null) { info.text = "No clear face. Look straight at the camera."; return@runOnUiThread }
                samples += face
                info.text = "${samples.size} of $SAMPLES"
                if (samples.size == SAMPLES) {
                    Store(this).faces = samples
                    Ui.toast(this, "Face saved")
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        camera?.release(); camera = null
        super.onDestroy()
    }

    companion object { const val SAMPLES = 5 }
}
