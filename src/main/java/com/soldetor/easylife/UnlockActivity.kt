/*
 * Runs a step-by-step unlock flow that either turns Easy Life off or opens settings, depending on
 * the purpose extra. The user tries the owner's PIN first, can fall back to a saved hint answer,
 * then to a server-made help ticket whose pass code goes to the saved 2nd phone, and finally
 * enters that pass code. Each step rebuilds the whole screen through Ui.screen. Wrong tries, lock
 * time and the open ticket live in Store, so they outlast the activity. Api calls run on
 * background threads and come back through runOnUiThread before touching views, and every
 * successful route ends in success, which closes the activity.
 */
package com.soldetor.easylife

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import kotlin.concurrent.thread

class UnlockActivity : Activity() {
    private lateinit var st: Store
    /**
     * Read once in onCreate from the PURPOSE extra, falling back to FOR_DEACTIVATE when the extra
     * is absent.
     */
    private var purpose = FOR_DEACTIVATE
    /**
     * Counts wrong hint answers only for this activity instance, unlike PIN tries, which are kept
     * in Store; it is never reset, so after the third miss each further wrong answer also jumps to
     * the ticket step.
     */
    private var hintFails = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        st = Store(this)
        purpose = intent.getIntExtra(PURPOSE, FOR_DEACTIVATE)
        // A stored open ticket goes straight to the pass code screen, so reopening the activity
        // after asking for a ticket skips the PIN and hint steps.
        if (st.openTicket.isNotEmpty()) codeStep(null) else pinStep()
    }

    private fun title() = if (purpose == FOR_SETTINGS) "OPEN SETTINGS" else "DEACTIVATE EASY LIFE"

    // 1st step — owner's PIN (5 wrong tries lock it for 5 min)
    private fun pinStep() {
        val root = Ui.screen(this, title())
        root.addView(Ui.help(this, "Write the 6-digit PIN of the phone owner."))
        val pin = Ui.pinInput(this, "● ● ● ● ● ●").also { root.addView(it) }
        // Milliseconds left on the lock; the shown minutes round up by adding one, e.g. 90,000 ms
        // left gives 90000 / 60000 + 1 = 2 minute(s).
        val lockRemain = st.lockUntil - System.currentTimeMillis()
        if (lockRemain > 0) root.addView(
            Ui.text(this, "Too many wrong PINs. Try again after ${lockRemain / 60000 + 1} minute(s), or use FORGOT PIN.", 15f, true, 0xFFC62828.toInt())
        )
        root.addView(Ui.button(this, "OPEN", 0xFF2E7D32.toInt(), height = 64) {
            // Checked again on tap, because this screen may have been built before a lock began.
            if (st.lockUntil > System.currentTimeMillis()) {
                Ui.toast(this, "Locked for a few minutes. Use FORGOT PIN.")
                return@button
            }
            if (st.checkPin(pin.text.toString())) {
                st.wrongTries = 0
                success(viaPin = true)
            } else {
                // Wrong PINs accumulate in Store, so closing and reopening the activity does not
                // reset them.
                st.wrongTries += 1
                // On the fifth wrong PIN the lock starts for 5 minutes and the counter goes back
                // to zero, so after the lock the user gets five fresh tries.
                if (st.wrongTries >= 5) {
                    st.lockUntil = System.currentTimeMillis() + 5 * 60_000
                    st.wrongTries = 0
                    thread { Api(this).report("PIN_LOCK") }
                }
                pin.setText("")
                Ui.toast(this, "Wrong PIN")
                // Rebuilds the screen only when a lock has just started, so the red lock notice
                // appears; otherwise the same screen stays with its input cleared.
                if (st.lockUntil > System.currentTimeMillis()) pinStep()
            }
        })
        root.addView(Ui.button(this, "FORGOT PIN?", 0xFFEF6C00.toInt()) { hintStep() })
        root.addView(Ui.button(this, "CANCEL", 0xFF5F6B7A.toInt()) { finish() })
    }

    // 2nd step — hint question/answer
    private fun hintStep() {
        val root = Ui.screen(this, "FORGOT PIN – HINT")
        root.addView(Ui.help(this, "Answer the hint question saved by the phone owner."))
        root.addView(Ui.text(this, st.hintQuestion, 19f, true, 0xFF1F4E79.toInt()))
        val ans = Ui.input(this, "Answer").also { root.addView(it) }
        root.addView(Ui.button(this, "CHECK ANSWER", 0xFF2E7D32.toInt()) {
            if (st.checkHint(ans.text.toString())) success(viaPin = false)
            else {
                hintFails += 1
                ans.setText("")
                Ui.toast(this, "Answer not correct")
                if (hintFails >= 3) ticketStep()
            }
        })
        root.addView(Ui.button(this, "NOT SUCCEEDED – GET HELP", 0xFFEF6C00.toInt()) { ticketStep() })
        root.addView(Ui.button(this, "CANCEL", 0xFF5F6B7A.toInt()) { finish() })
    }

    // 3rd step — help ticket (server → 2nd phone)
    private fun ticketStep() {
        val root = Ui.screen(this, "HELP TICKET")
        // Strips non-digits and masks all but the last four when there are more than four, e.g.
        // "+1 555-123-4567" becomes "15551234567", then "******4567"; four or fewer digits are
        // shown unmasked.
        val phone = st.secondPhone.replace(Regex("\\D"), "").let { if (it.length > 4) "******" + it.takeLast(4) else it }
        root.addView(Ui.help(this, "A help ticket goes to our server. The server makes a pass code at once and sends it to the saved 2nd phone ($phone). Ask the owner of that phone for the code."))
        val info = Ui.text(this, "", 16f, true).also { root.addView(it) }
        root.addView(Ui.button(this, "GENERATE HELP TICKET", 0xFF1F4E79.toInt(), height = 64) {
            info.text = "Sending ticket…"
            thread {
                try {
                    val r = Api(this).ticket(if (purpose == FOR_SETTINGS) "settings" else "deactivate")
                    runOnUiThread {
                        // An empty sentTo from the server falls back to the masked number built
                        // above.
                        codeStep("Ticket ${r.no} made. Pass code sent to ${r.sentTo.ifEmpty { phone }}.")
                    }
                } catch (t: Exception) {
                    runOnUiThread {
                        info.text = "Ticket could not be sent (${t.message}). Check internet, or use EMERGENCY HELP."
                        info.setTextColor(0xFFC62828.toInt())
                    }
                }
            }
        })
        root.addView(Ui.button(this, "I ALREADY HAVE A PASS CODE") { codeStep(null) })
        root.addView(Ui.button(this, "🆘 EMERGENCY HELP", 0xFFC62828.toInt()) {
            startActivity(Intent(this, EmergencyActivity::class.java))
        })
        root.addView(Ui.button(this, "CANCEL", 0xFF5F6B7A.toInt()) { finish() })
    }

    // 4th step — pass code
    private fun codeStep(note: String?) {
        val root = Ui.screen(this, "ENTER PASS CODE")
        if (st.openTicket.isNotEmpty()) {
            root.addView(Ui.row(this).apply { addView(Ui.text(this@UnlockActivity, "Ticket  ")); addView(Ui.idBox(this@UnlockActivity, st.openTicket)) })
        }
        if (note != null) root.addView(Ui.text(this, note, 16f, true, 0xFF2E7D32.toInt()))
        root.addView(Ui.help(this, "Write the 6-digit pass code that came on the 2nd phone. The code works for 24 hours, one time."))
        val code = Ui.pinInput(this, "Pass code").also { root.addView(it) }
        val info = Ui.text(this, "", 15f, true, 0xFFC62828.toInt()).also { root.addView(it) }
        root.addView(Ui.button(this, "OPEN WITH PASS CODE", 0xFF2E7D32.toInt(), height = 64) {
            val c = code.text.toString().trim()
            // The pass code is checked locally first; only when that fails is the server asked,
            // off the UI thread.
            if (st.checkPasscode(c)) { usedCode(); return@button }
            // not valid locally, ask the server
            info.text = "Checking with server…"
            thread {
                val ok = Api(this).verifyPasscode(c)
                runOnUiThread {
                    if (ok) usedCode()
                    else info.text = "Pass code not correct or expired. Make a new ticket or use EMERGENCY HELP."
                }
            }
        })
        // Clearing the open ticket stops the next onCreate from jumping straight to this screen.
        root.addView(Ui.button(this, "MAKE NEW TICKET", 0xFFEF6C00.toInt()) { st.openTicket = ""; ticketStep() })
        root.addView(Ui.button(this, "🆘 EMERGENCY HELP", 0xFFC62828.toInt()) {
            startActivity(Intent(this, EmergencyActivity::class.java))
        })
        root.addView(Ui.button(this, "CANCEL", 0xFF5F6B7A.toInt()) { finish() })
    }

    /**
     * Clears the stored pass code and open ticket so the same one-time code cannot open the app
     * again, then counts as a non-PIN success.
     */
    private fun usedCode() {
        st.clearPasscode()
        st.openTicket = ""
        success(viaPin = false)
    }

    private fun success(viaPin: Boolean) {
        // When Easy Life is turned off by hint or pass code, the user is sent to unlocked settings
        // to set a new PIN. A PIN success instead restarts MainActivity in a cleared task. The
        // settings purpose opens unlocked settings on any route.
        if (purpose == FOR_DEACTIVATE) {
            Mode.deactivate(st)
            thread { Api(this).report(if (viaPin) "OFF:PIN" else "OFF:HELP") }
            Notify.updateGuard(this, false)
            if (!viaPin) {
                Ui.toast(this, "Easy Life is OFF. Please set a new PIN now.")
                startActivity(Intent(this, SettingsActivity::class.java).putExtra(SettingsActivity.UNLOCKED, true))
            } else {
                Ui.toast(this, "Easy Life is OFF")
                startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
        } else {
            startActivity(Intent(this, SettingsActivity::class.java).putExtra(SettingsActivity.UNLOCKED, true))
        }
        finish()
    }

    companion object {
        /**
         * Extra key read in onCreate; its value selects FOR_DEACTIVATE or FOR_SETTINGS.
         */
        const val PURPOSE = "purpose"
        const val FOR_DEACTIVATE = 1
        const val FOR_SETTINGS = 2
    }
}
