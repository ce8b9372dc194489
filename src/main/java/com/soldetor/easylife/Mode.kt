package com.soldetor.easylife

import java.util.Calendar

/**
 * Easy Life mode rules. Pure logic so every service can ask the same question:
 *   "is easy-life mode on right now?"
 *
 * Rules:
 *  - manual ON -> on until someone switches it off
 *  - otherwise on automatically during the time slots on the allowed days
 *  - after it is switched off mid-slot, that slot does not re-arm on the same day
 *  - after it is switched off, live face recognition rests for a while
 */
object Mode {

    /** Day key used in slot memory, so "off-for-this-slot" resets each new occurrence. */
    fun currentSlotKey(st: Store, now: Calendar = Calendar.getInstance()): String? {
        val mins = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // The first matching slot wins, so with overlapping slots the list order picks the key.
        for ((i, s) in st.slots.withIndex()) {
            // When end <= start the slot crosses midnight. For 22:00-06:00 (1320-360), 23:00
            // (1380) and 05:00 (300) both match. With start == end the slot matches all day.
            val inTime = if (s.end > s.start) mins >= s.start && mins < s.end
                         else mins >= s.start || mins < s.end        // crosses midnight
            // After midnight a crossing slot still belongs to the day it started on; a start == end
            // slot keeps today.
            val from = (now.clone() as Calendar).apply { if (s.end < s.start && mins < s.end) add(Calendar.DATE, -1) }
            // Calendar counts Sunday=1 .. Saturday=7. Adding 5, taking mod 7 and adding 1 maps
            // Monday(2) to 1 and Sunday(1) to 7.
            val day = (from.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1        // Monday = 1 .. Sunday = 7
            if (!inTime || day !in s.days) continue
            // The start date and the slot index together mean a skip covers only this night or day
            // of the slot, and carries on past midnight until the slot ends.
            val dayKey = String.format("%04d%02d%02d", from.get(Calendar.YEAR),
                from.get(Calendar.MONTH) + 1, from.get(Calendar.DAY_OF_MONTH))
            return "$dayKey-$i"
        }
        return null
    }

    fun isActive(st: Store): Boolean {
        if (!st.setupDone) return false
        if (st.easyOn) return true                                     // manual/face ON
        val key = currentSlotKey(st) ?: return false                   // no time right now
        return key != st.skippedSlotKey                              // not switched off during this slot
    }

    fun reason(st: Store): String =
        if (st.easyOn) st.onReason.ifEmpty { "MANUAL" }
        else if (isActive(st)) "TIME SCHEDULE" else "OFF"

    fun activate(st: Store, why: String) { st.easyOn = true; st.onReason = why }

    fun deactivate(st: Store) {
        st.easyOn = false; st.onReason = ""
        // Stores the current slot's key so isActive stays false for the rest of this slot.
        currentSlotKey(st)?.let { st.skippedSlotKey = it }
        st.facePauseUntil = System.currentTimeMillis() + st.facePauseMinutes * 60_000L
        st.wrongTries = 0
    }
}
