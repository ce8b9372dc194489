package com.soldetor.easylife

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import kotlin.concurrent.thread

/**
 * The guard: keeps the ongoing notice, switches Easy Life mode on by the time schedule and when
 * the front camera sees the saved face, and polls the server.
 */
class GuardService : Service() {
    private lateinit var st: Store
    private val main = Handler(Looper.getMainLooper())
    private var wasActive = false
    private var lastPoll = 0L
    private val engine by lazy { FaceEngine(this) }
    /** The camera while a face check waits for its frame; null between checks. */
    var camera: FrontCamera? = null
        private set
    private val tick = object : Runnable {
        override fun run() { check(); main.postDelayed(this, TICK_MS) }
    }

    override fun onBind(i: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        st = Store(this)
        Notify.channels(this)
        wasActive = Mode.isActive(st)
        startForeground(Notify.FG_ID, Notify.guard(this, wasActive))
        main.post(tick)
    }

    override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
        if (i?.getBooleanExtra(SYNC, false) == true) poll()
        return START_STICKY
    }

    override fun onDestroy() {
        main.removeCallbacks(tick)
        camera?.release(); camera = null
        super.onDestroy()
    }

    private fun check() {
        val on = Mode.isActive(st)
        follow(on)
        if (System.currentTimeMillis() - lastPoll >= POLL_MS) poll()
        if (!on && camera == null && st.faceEnabled && st.faces.isNotEmpty()
            && System.currentTimeMillis() >= st.facePauseUntil) lookForFace()
    }

    /** On a change of mode: the dashboard when it turned on, and the notice either way. */
    private fun follow(on: Boolean) {
        if (on == wasActive) return
        wasActive = on
        if (on) BlockerService.bringDashboard(this)
        Notify.updateGuard(this, on)
    }

    private fun poll() {
        if (st.deviceId.isEmpty()) return
        lastPoll = System.currentTimeMillis()
        thread { try { Api(this).poll() } catch (_: Exception) {} }
    }

    /** Takes one frame from the front camera and, off the main thread, compares it with the saved face. */
    private fun lookForFace() {
        camera = FrontCamera.open { bmp, rotation ->
            camera?.release(); camera = null
            thread {
                val face = try { engine.embed(bmp, rotation) } catch (e: Exception) { null }
                if (face != null && FaceEngine.score(face, st.faces) >= st.faceStrict) main.post {
                    if (!Mode.isActive(st)) {
                        Mode.activate(st, "FACE")
                        thread { Api(this).report("ON:FACE") }
                        follow(true)
                    }
                }
            }
        }
    }

    companion object {
        private const val SYNC = "sync"
        const val TICK_MS = 30_000L
        const val POLL_MS = 5 * 60_000L

        /** Starts the guard; with sync true it polls the server at once. */
        fun start(c: Context, sync: Boolean = false) {
            c.startForegroundService(Intent(c, GuardService::class.java).putExtra(SYNC, sync))
        }
    }
}
