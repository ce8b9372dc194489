/*
 * Builds the settings screen on every resume and after each change, reading values from a Store
 * and writing most of them back as soon as a control changes. It only opens when launched with the
 * UNLOCKED extra set to true. Otherwise onCreate finishes it. build() lays out six numbered
 * sections in order. The app picker, schedule slots and PIN change use dialogs that save to the
 * Store, and all but the PIN dialog then call build() again. Name, second phone and rest minutes
 * are saved only by SAVE & CLOSE, which also starts a background server call and GuardService
 * before finishing.
 */
package com.soldetor.easylife

import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.widget.SeekBar
import android.widget.Switch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SettingsActivity : Activity() {

    private lateinit var st: Store

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        st = Store(this)
        // Calling finish() inside onCreate skips onStart and onResume, so build() never runs for a
        // launch without the extra.
        if (!intent.getBooleanExtra(UNLOCKED, false)) finish()
    }

    /**
     * Rebuilding on every resume shows current permission states and the face sample count after
     * the user returns from system screens or FaceEnrollActivity.
     */
    override fun onResume() { super.onResume(); if (::st.isInitialized) build() }

    private fun build() {
        val a = this
        val root = Ui.screen(a, "EASY LIFE – SETTINGS")

        // ---------------- 1. PERMISSIONS
        root.addView(Ui.section(a, "1. PERMISSIONS"))
        root.addView(Ui.help(a, "All four must be green. Without them the phone cannot hide other apps, read the face or keep the schedule."))

        // Shows a green check or a red cross. A tap runs act in either state, so a granted item
        // can be opened again.
        fun line(ok: Boolean, text: String, act: () -> Unit) {
            root.addView(Ui.button(a, (if (ok) "✔  " else "✖  ") + text,
                if (ok) 0xFF2E7D32.toInt() else 0xFFC62828.toInt(), 15f, 50) { act() })
        }
        line(Perms.RUNTIME.all { Perms.has(a, it) }, "Phone, SMS, contacts, camera") { Perms.askRuntime(a) }
        line(BlockerService.isEnabled(a), "Accessibility: Easy Life Guard") {
            AlertDialog.Builder(a)
                .setTitle("Accessibility")
                .setMessage("In the next screen open 'Installed apps' (or 'Downloaded apps') → Easy Life Guard → switch ON.")
                .setPositiveButton("OPEN") { _, _ -> Perms.openAccessibility(a) }.show()
        }
        line(Perms.adminOn(a), "Device admin (no removal)") { Perms.askAdmin(a) }
        line(Perms.batteryFree(a), "Battery: no restriction") { Perms.askBattery(a) }

        root.addView(Ui.help(a, "Optional: choose Easy Life as Home screen — then the Home button always opens the simple dashboard while the mode is ON."))
        root.addView(Ui.button(a, "CHOOSE HOME APP (optional)", 0xFF5F6B7A.toInt(), 15f, 50)
        { Perms.openHomeChooser(a) })

        // ---------------- 2. ALLOWED APPS
        root.addView(Ui.section(a, "2. ALLOWED APPS ON DASHBOARD"))
        root.addView(Ui.help(a, "Calls and SMS are always on the dashboard. Tick only the extra apps the Easy Life user may open (for example a school app). All other apps stay hidden."))

        val names = appNames()
        // A stored package that is missing from names, for example an uninstalled app, is shown by
        // its raw package name.
        val current = if (st.allowedApps.isEmpty()) "None — only calls and SMS"
                      else st.allowedApps.joinToString("\n") { "•  " + (names[it] ?: it) }
        root.addView(Ui.text(a, current))
        root.addView(Ui.button(a, "CHOOSE ALLOWED APPS") { pickApps(names) })

        // ---------------- 3. SCHEDULE
        root.addView(Ui.section(a, "3. ACTIVATION TIME SCHEDULE"))
        root.addView(Ui.help(a, "In these times Easy Life switches ON by itself and switches OFF at the end time. A slot may cross midnight (e.g. 21:00 – 06:00)."))
        st.slots.forEachIndexed { i, s ->
            root.addView(Ui.button(a, s.label() + "   ✖ REMOVE", 0xFFEF6C00.toInt(), 15f, 50) {
                // Each button keeps the index it had when built. build() runs right after, so the
                // indices are captured again. With slots [A, B, C], tapping B's button keeps [A,
                // C].
                st.slots = st.slots.filterIndexed { idx, _ -> idx != i }
                build()
            })
        }
        root.addView(Ui.button(a, "+ ADD TIME SLOT") { addSlot() })

        // ---------------- 4. FACE RECOGNITION
        root.addView(Ui.section(a, "4. SAVED FACE (Easy Life user)"))
        root.addView(Ui.help(a, "Save the face of the Easy Life user. When the front camera sees this face, the phone becomes a simple phone at once. Only face numbers are saved, never a photo."))
        root.addView(Ui.text(a, "Saved samples: ${st.faces.size}", 16f, true))
        root.addView(Ui.button(a, if (st.faces.isEmpty()) "SAVE FACE" else "SAVE FACE AGAIN")
        { startActivity(Intent(a, FaceEnrollActivity::class.java)) })

        val sw = Switch(a).apply {
            text = "Face recognition always live"
            textSize = 17f
            isChecked = st.faceEnabled
            // The change is saved at once and GuardService is started, so it takes effect without
            // SAVE & CLOSE.
            setOnCheckedChangeListener { _, v -> st.faceEnabled = v; GuardService.start(a) }
        }
        root.addView(sw)
        root.addView(Ui.text(a, "Match strictness: ${st.faceStrict}%", 15f))
        root.addView(SeekBar(a).apply {
            // The bar maps progress 0..30 onto strictness 60..90 percent. A stored 75 shows as
            // progress 15, and dragging to 22 stores 82.
            max = 30; progress = st.faceStrict - 60
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Every move is stored at once. The percent label only updates on release, when
                // build() recreates it.
                override fun onProgressChanged(b: SeekBar?, p: Int, u: Boolean) { st.faceStrict = 60 + p }
                override fun onStartTrackingTouch(b: SeekBar?) {}
                override fun onStopTrackingTouch(b: SeekBar?) { build() }
            })
        })
        root.addView(Ui.help(a, "Higher % = must be very sure it is the same face. If other people also switch the phone to simple mode, raise it. If the user's face is not caught, lower it or save the face again in better light."))

        // This value is kept only through SAVE & CLOSE. Leaving another way drops what was typed.
        val pauseInp = Ui.input(a, "Rest minutes after PIN switch-off", InputType.TYPE_CLASS_NUMBER, 3)
            .apply { setText(st.facePauseMinutes.toString()) }
        root.addView(Ui.text(a, "After switch-off, face check rests for (minutes):", 15f))
        root.addView(pauseInp)

        // ---------------- 5. CONTACTS / PIN
        root.addView(Ui.section(a, "5. NAMES, NUMBERS, PIN"))
        val nameInp = Ui.input(a, "Easy Life user name").apply { setText(st.userName) }
        root.addView(nameInp)
        val telInp = Ui.phoneInput(a, "2nd phone number").apply { setText(st.secondPhone) }
        root.addView(telInp)
        root.addView(Ui.help(a, "Pass codes for help tickets are sent to this 2nd phone number."))
        root.addView(Ui.button(a, "CHANGE PIN / HINT", 0xFF5F6B7A.toInt(), 15f, 50) { changePin() })

        // ---------------- 6. SERVER
        root.addView(Ui.section(a, "6. SERVER"))
        root.addView(Ui.row(a).apply {
            addView(Ui.text(a, "Device ID  "))
            addView(Ui.idBox(a, st.deviceId.ifEmpty { "NOT REGISTERED" }))
        })
        // Zero means no contact yet. Any other value is read as epoch milliseconds.
        root.addView(Ui.text(a, "Last server contact: " +
            if (st.lastSeenServer == 0L) "never"
            else SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(Date(st.lastSeenServer)),
            14f, false, 0xFF5F6B7A.toInt()))
        root.addView(Ui.button(a, if (st.deviceId.isEmpty()) "REGISTER WITH SERVER" else "SYNC NOW",
            0xFF5F6B7A.toInt(), 15f, 50) {
            // The network calls run off the main thread. The toast and rebuild are posted back
            // with runOnUiThread. Without a device ID it registers; otherwise it updates the
            // profile and then polls. Any exception becomes the toast text.
            Thread {
                val msg = try {
                    if (st.deviceId.isEmpty()) { Api(a).register() }
                    else { Api(a).updateProfile(); Api(a).poll() }
                    "Server OK"
                } catch (e: Exception) { "Server not reached: ${e.message}" }
                runOnUiThread { Ui.toast(a, msg); build() }
            }.start()
        })

        root.addView(Ui.button(a, "SAVE & CLOSE", 0xFF2E7D32.toInt(), height = 64) {
            st.userName = nameInp.text.toString().trim()
            st.secondPhone = telInp.text.toString().trim()
            // Empty or non-numeric input falls back to 30. Numbers are clamped, so "0" becomes 1
            // and "900" becomes 600.
            st.facePauseMinutes = pauseInp.text.toString().toIntOrNull()?.coerceIn(1, 600) ?: 30
            // A failure here is swallowed, and the activity finishes without waiting for the
            // result.
            Thread { try { if (st.deviceId.isEmpty()) Api(a).register() else Api(a).updateProfile() } catch (_: Exception) {} }.start()
            GuardService.start(a)
            finish()
        })
    }

    // ---- installed launcher apps, without this app, sorted by label
    private fun appNames(): Map<String, String> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Lists activities that have a launcher entry. An app with several such entries collapses
        // into one key, and the last label wins.
        val list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
        // Sorting by lowercase label and then rebuilding with toMap keeps that order for the
        // picker.
        return list.filter { it.activityInfo.packageName != packageName }
            .associate { it.activityInfo.packageName to it.loadLabel(packageManager).toString() }
            .toList().sortedBy { it.second.lowercase() }.toMap()
    }

    private fun pickApps(names: Map<String, String>) {
        // Keys and values come from the same map, so pkgs[i] and labels[i] belong together.
        val pkgs = names.keys.toList()
        val labels = names.values.toTypedArray()
        // The dialog listener changes checked. It is written to the Store only on SAVE, so CANCEL
        // leaves the saved set unchanged. Saved packages that are not in names are dropped on
        // SAVE.
        val checked = BooleanArray(pkgs.size) { st.allowedApps.contains(pkgs[it]) }
        AlertDialog.Builder(this)
            .setTitle("Allowed apps")
            .setMultiChoiceItems(labels, checked) { _, i, v -> checked[i] = v }
            .setPositiveButton("SAVE") { _, _ ->
                st.allowedApps = pkgs.filterIndexed { i, _ -> checked[i] }.toSet()
                build()
            }
            .setNegativeButton("CANCEL", null).show()
    }

    private fun addSlot() {
        val a = this
        val days = arrayOf("Monday","Tuesday","Wednesday","Thursday","Friday","Saturday","Sunday")
        // Monday to Saturday (indices 0 to 5) start ticked.
        val dc = BooleanArray(7) { it < 6 }
        AlertDialog.Builder(this)
            .setTitle("Which days?")
            .setMultiChoiceItems(days, dc) { _, i, v -> dc[i] = v }
            .setPositiveButton("NEXT: START TIME") { _, _ ->
                val chosen = (0..6).filter { dc[it] }.map { it + 1 }.toSet()
                // With no day chosen, the dialog closes without opening the time pickers.
                if (chosen.isEmpty()) { Ui.toast(a, "Choose at least one day"); return@setPositiveButton }
                // The start picker opens at 08:00 in 24-hour mode. Choosing a start time opens the
                // end picker.
                TimePickerDialog(a, { _, sh, sm ->
                    Ui.toast(a, "Now choose END time")
                    // The end picker defaults to one hour after the start and wraps past midnight,
                    // so 23:30 suggests 00:30.
                    TimePickerDialog(a, { _, eh, em ->
                        val slot = Slot(chosen, sh * 60 + sm, eh * 60 + em)
                        // Only equal start and end are rejected.
                        if (slot.start == slot.end) Ui.toast(a, "Start and end cannot be the same")
                        else { st.slots = st.slots + slot; build() }
                    }, (sh + 1) % 24, sm, true).apply { setTitle("END time") }.show()
                }, 8, 0, true).apply { setTitle("START time") }.show()
            }
            .setNegativeButton("CANCEL", null).show()
    }

    private fun changePin() {
        val box = Ui.col(this)
        val p1 = Ui.pinInput(this, "New PIN"); val p2 = Ui.pinInput(this, "New PIN again")
        val ha = Ui.input(this, "Hint answer (leave empty = no change)")
        box.addView(p1); box.addView(p2)
        box.addView(Ui.text(this, st.hintQuestion, 14f, true))
        box.addView(ha)
        AlertDialog.Builder(this).setTitle("Change PIN / hint").setView(box)
            .setPositiveButton("SAVE") { _, _ ->
                val a = p1.text.toString(); val b = p2.text.toString()
                // Both entries must be exactly six digits and identical. Otherwise nothing is
                // saved, including the hint answer.
                if (!a.matches(Regex("\\d{6}")) || a != b) { Ui.toast(this, "PIN not changed: need the same 6 digits twice"); return@setPositiveButton }
                st.setPin(a)
                // The hint answer is replaced only when something non-blank was typed.
                if (ha.text.isNotBlank()) st.setHintAnswer(ha.text.toString())
                Ui.toast(this, "PIN changed")
            }.setNegativeButton("CANCEL", null).show()
    }

    /**
     * Extra key that the caller must set to true for the screen to stay open.
     */
    companion object { const val UNLOCKED = "unlocked" }
}
