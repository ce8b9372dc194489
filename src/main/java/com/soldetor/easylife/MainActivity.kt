/*
 * Shows the start screen while Easy Life mode is off, and sends the user elsewhere in every other
 * case. Each time the screen comes forward, onResume routes it: unfinished setup opens
 * SetupActivity, the guard service is started, and an active mode opens DashboardActivity. Only
 * when the mode is off does show() build the screen from the values in Store. ACTIVATE NOW saves
 * the mode through Mode, reports it in the background and hands over to the dashboard. SETTINGS
 * always passes through UnlockActivity first.
 */
package com.soldetor.easylife

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Main screen. This is where the phone starts.
 *
 *   ACTIVATE NOW  -> turn Easy Life mode ON right now
 *   SETTINGS      -> PIN first, then all settings (other buttons inside)
 */
class MainActivity : Activity() {

    /**
     * Set in onCreate, which Android runs before onResume, so the routing checks can read it.
     */
    private lateinit var st: Store

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        st = Store(this)
    }

    override fun onResume() {
        super.onResume()
        // The routing runs in onResume, not onCreate, so coming back after setup, or after the
        // mode was switched on elsewhere, is caught as well. finish() drops this screen from the
        // back stack, and return keeps show() from building a screen that is already closing.
        if (!st.setupDone) { startActivity(Intent(this, SetupActivity::class.java)); finish(); return }
        // Runs on every resume, even when the next step leaves this screen.
        GuardService.start(this, true)
        if (Mode.isActive(st)) {                        // Easy Life mode is ON -> go straight to the dashboard
            startActivity(Intent(this, DashboardActivity::class.java)); finish(); return
        }
        show()
    }

    private fun show() {
        val root = Ui.screen(this, "EASY LIFE", back = true)

        // who this phone belongs to
        root.addView(Ui.text(this, "Phone owner: ${st.ownerName}", 17f, bold = true))
        root.addView(Ui.text(this, "Easy Life user: ${st.userName}", 17f, bold = true))
        val idRow = Ui.row(this)
        idRow.addView(Ui.text(this, "Device ID  ", 15f))
        // An empty device id shows as NOT REGISTERED.
        val idBox = Ui.idBox(this, st.deviceId.ifEmpty { "NOT REGISTERED" })
        idRow.addView(idBox)
        root.addView(idRow)

        root.addView(Ui.text(this, "Status: Easy Life mode is OFF (full phone)", 16f, bold = true,
            color = 0xFF5F6B7A.toInt()))

        // current saved settings
        val slots = st.slots
        root.addView(Ui.section(this, "TIME SCHEDULE"))
        root.addView(Ui.text(this,
            if (slots.isEmpty()) "No time set" else slots.joinToString("\n") { "•  ${it.label()}" }))

        root.addView(Ui.section(this, "FACE RECOGNITION"))
        // The cases are checked in order, so the rest time appears only for a saved, enabled face.
        // Mode.deactivate sets facePauseUntil to now plus facePauseMinutes; switched off at 14:00
        // with 10 minutes, it reads "resting until 14:10".
        val faceInfo = when {
            st.faces.isEmpty() -> "No face saved"
            !st.faceEnabled    -> "Face saved, live recognition switched OFF"
            System.currentTimeMillis() < st.facePauseUntil ->
                "Live — resting until ${SimpleDateFormat("HH:mm", Locale.US).format(Date(st.facePauseUntil))}"
            else -> "LIVE — when the saved face is seen, the phone becomes a simple phone"
        }
        root.addView(Ui.text(this, faceInfo))

        // anything still missing
        val needs = Perms.missing(this)
        // The warning section appears only when Perms.missing reports at least one gap.
        if (needs.isNotEmpty()) {
            root.addView(Ui.section(this, "⚠ PERMISSIONS NEEDED"))
            root.addView(Ui.text(this, needs.joinToString("\n") { "•  $it" }, 15f,
                color = 0xFFC62828.toInt()))
        }

        // ===== BIG MAIN BUTTONS =====
        root.addView(Ui.help(this,
            "ACTIVATE NOW turns the phone into a simple phone at once. It will stay simple until someone switches it off with the 6-digit PIN."))
        root.addView(Ui.button(this, "ACTIVATE NOW", 0xFF2E7D32.toInt(), height = 64) {
            Mode.activate(st, "MANUAL")
            // The network report runs off the UI thread so the tap doesn't wait for it, and the
            // mode is already saved before it starts.
            thread { Api(this).report("ON:MANUAL") }
            BlockerService.bringDashboard(this)         // show the simple phone right away
            // Closing here means Back can't return to a screen that still says the mode is OFF.
            finish()
        })

        root.addView(Ui.help(this,
            "SETTINGS asks for the PIN. There you set allowed apps, time schedule, saved face, 2nd phone number and permissions."))
        root.addView(Ui.button(this, "SETTINGS (PIN)") {
            // The PURPOSE extra tells UnlockActivity what to open once the PIN is right.
            startActivity(Intent(this, UnlockActivity::class.java).putExtra(UnlockActivity.PURPOSE, UnlockActivity.FOR_SETTINGS))
        })

        // An empty spacer keeps the last button clear of the screen's bottom edge.
        root.addView(LinearLayout(this).apply { minimumHeight = Ui.dp(this@MainActivity, 24) })
    }
}
