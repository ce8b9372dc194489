package com.soldetor.easylife

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun slotCrossingMidnightCoversLateEveningAndEarlyMorning() {
        val st = ready().apply { slots = listOf(Slot((1..7).toSet(), 22 * 60, 6 * 60)) }
        fun at(h: Int) = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, 0) }
        assertNotNull(Mode.currentSlotKey(st, at(23)))
        assertNotNull(Mode.currentSlotKey(st, at(5)))
        assertNull(Mode.currentSlotKey(st, at(12)))
        assertNotEquals(Mode.currentSlotKey(st, at(23)), Mode.currentSlotKey(st, at(23).apply { add(Calendar.DATE, 1) }))
        // A Friday-only night (Friday = 5) runs on into Saturday morning, and one key covers the night.
        st.slots = listOf(Slot(setOf(5), 22 * 60, 6 * 60))
        fun on(d: Int, h: Int) = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, d, h, 0) }
        assertNull(Mode.currentSlotKey(st, on(18, 2)))
        assertEquals(Mode.currentSlotKey(st, on(18, 23)), Mode.currentSlotKey(st, on(19, 2)))
    }

    @Test fun switchOffSkipsTheRestOfTheSlotAndRestsTheFace() {
        val st = ready().apply { slots = listOf(slotNow()) }
        assertTrue(Mode.isActive(st)); assertEquals("TIME SCHEDULE", Mode.reason(st))
        Mode.activate(st, "MANUAL"); Mode.deactivate(st)
        assertFalse(Mode.isActive(st)); assertEquals("OFF", Mode.reason(st))
        assertTrue(st.facePauseUntil > System.currentTimeMillis() + 29 * 60_000)
        assertFalse(Mode.isActive(ready().apply { setupDone = false; easyOn = true }))
    }

    @Test fun pinAndHintAreCheckedByHash() {
        val st = ready()
        assertTrue(st.checkPin("123456")); assertFalse(st.checkPin("123457"))
        assertTrue(st.checkHint("  blue   SKY ")); assertFalse(st.checkHint("blue"))
        assertFalse(app.getSharedPreferences("easylife", 0).all.values.contains("123456"))
    }

    @Test fun passcodeMatchesOnlyThisDeviceAndOnlyUntilExpiry() {
        val st = ready().apply { deviceId = "EL000001" }
        st.setPasscode(Store.sha256("EL000001:424242"), System.currentTimeMillis() + 60_000)
        assertTrue(st.checkPasscode(" 424242 ")); assertFalse(st.checkPasscode("424243"))
        st.deviceId = "EL000002"; assertFalse(st.checkPasscode("424242"))
        st.deviceId = "EL000001"; st.setPasscode(Store.sha256("EL000001:424242"), System.currentTimeMillis() - 1)
        assertFalse(st.checkPasscode("424242"))
    }

    @Test fun faceScoreIsTheBestSimilarityInPercent() {
        assertEquals(60, FaceEngine.score(floatArrayOf(1f, 0f), listOf(floatArrayOf(0f, 1f), floatArrayOf(0.6f, 0.8f))))
        assertEquals(0, FaceEngine.score(floatArrayOf(1f, 0f), emptyList()))
    }
}
