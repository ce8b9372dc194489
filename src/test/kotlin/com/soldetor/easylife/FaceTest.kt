package com.soldetor.easylife

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.hardware.Camera
import android.os.Looper
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class FaceTest {
    /** Orientation 0: Robolectric's default bitmap shadow does not rotate pixels. */
    @Before fun frontCamera() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 0 })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /** An NV21 frame, grey, bright on the left half or the right half. */
    private fun frame(brightLeft: Boolean, w: Int = 640, h: Int = 480) = ByteArray(w * h * 3 / 2) { i ->
        if (i >= w * h) 128.toByte() else (if ((i % w < w / 2) == brightLeft) 220 else 30).toByte()
    }

    private fun embed(nv21: ByteArray): FloatArray {
        var e: FloatArray? = null
        thread { e = FaceEngine(app).embed(FrontCamera.nv21ToBitmap(nv21, 640, 480), 0) }.join()
        return e!!
    }

    private fun guard() = Robolectric.buildService(GuardService::class.java).create().startCommand(0, 1).get().also { idle() }
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GuardService.TICK_MS))
    private fun title(n: Notification) = n.extras.getString(Notification.EXTRA_TITLE)

    @Test fun guardShowsItsNoticeAndSwitchesOnForASlot() {
        val st = ready()
        val g = guard()
        assertEquals("Easy Life guard is running", title(shadowOf(g).lastForegroundNotification))
        st.slots = listOf(slotNow()); tick()
        assertTrue(nextStarted().opens(DashboardActivity::class.java))
        assertEquals("Easy Life mode is ON", title(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Notify.FG_ID)))
    }

    @Test fun guardSwitchesOnForTheSavedFaceAndNotAnother() {
        val st = ready().apply { faceEnabled = true; faces = listOf(embed(frame(true))) }
        val g = guard()
        shadowOf(g.camera!!.camera).invokePreviewCallback(frame(false))
        Thread.sleep(1500); idle()
        assertFalse(Mode.isActive(st)); assertNull(g.camera)
        tick()
        shadowOf(g.camera!!.camera).invokePreviewCallback(frame(true))
        waitFor("face seen") { Mode.isActive(st) }
        assertEquals("FACE", Mode.reason(st)); assertTrue(nextStarted().opens(DashboardActivity::class.java))
    }

    @Test fun guardMakesNoFaceCheckWhileResting() {
        ready().apply { faceEnabled = true; faces = listOf(FloatArray(192) { 1f }); facePauseUntil = System.currentTimeMillis() + 600_000 }
        assertNull(guard().camera)
    }

    @Test fun enrolmentSavesSamplesOfTheFaceSeen() {
        val e = launch(FaceEnrollActivity::class.java)
        for (i in 1..FaceEnrollActivity.SAMPLES) {
            shadowOf(e.camera!!.camera).invokePreviewCallback(frame(true))
            waitFor("sample $i") { e.shows("$i of 5") }
        }
        val faces = Store(app).faces
        assertEquals(5, faces.size); assertTrue(FaceEngine.score(embed(frame(true)), faces) >= 99)
        assertEquals("Face saved", ShadowToast.getTextOfLatestToast()); assertTrue(e.isFinishing)
        assertTrue(launch(SettingsActivity::class.java) { putExtra(SettingsActivity.UNLOCKED, true) }.shows("Saved samples: 5"))
    }

    @Test fun enrolmentSavesNothingWithoutAUsableFace() {
        val e = launch(FaceEnrollActivity::class.java)
        val cam = e.camera!!.camera
        cam.parameters = cam.parameters.apply { setPreviewSize(40, 30) }
        shadowOf(cam).invokePreviewCallback(frame(true, 40, 30))
        waitFor("message") { e.shows("No clear face") }
        assertTrue(Store(app).faces.isEmpty())
    }
}
