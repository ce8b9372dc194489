/*
 * Holds a weekly slot as a set of day numbers plus start and end minute counts. It round-trips
 * them through JSON under the keys "days", "start" and "end", and turns them into a readable
 * label.
 */
package com.soldetor.easylife

import org.json.JSONArray
import org.json.JSONObject

/** A saved weekly time slot. days = 1..7 (Mon=1) */
data class Slot(val days: Set<Int>, val start: Int, val end: Int) {
    fun toJson() = JSONObject()
        .put("days", JSONArray(days.toList()))
        .put("start", start)
        .put("end", end)

    fun label(): String {
        val dn = listOf("", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
        // Days {3, 1} give "Mon Wed". All seven give "Every day".
        val d = if (days.size == 7) "Every day" else days.sorted().joinToString(" ") { dn[it] }
        return "$d  ${hm(start)} – ${hm(end)}"
    }

    companion object {
        fun fromJson(o: JSONObject): Slot {
            val arr = o.getJSONArray("days")
            val ds = mutableSetOf<Int>()
            for (i in 0 until arr.length()) ds.add(arr.getInt(i))
            return Slot(ds, o.getInt("start"), o.getInt("end"))
        }

        /**
         * For example, 570 gives "09:30".
         */
        fun hm(m: Int) = String.format("%02d:%02d", m / 60, m % 60)
    }
}
