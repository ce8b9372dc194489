/*
 * Builds the first-time setup form in code, checks the entries when the save button is pressed,
 * and writes them into Store. It then marks setup as done, starts a background register call and
 * opens SettingsActivity already unlocked. The setup screen closes itself after that.
 */
package com.soldetor.easylife

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Spinner
import kotlin.concurrent.thread

/** First-time setup: names, PIN, hint question, phone numbers, server. */
class SetupActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val ctx = this
        val store = Store(ctx)
        val root = Ui.screen(ctx, "EASY LIFE – FIRST SETUP")
        root.addView(Ui.help(ctx,
            "Fill this once. The phone owner keeps the PIN secret. The Easy Life user (child / student / elderly person) only gets calls, messages and allowed apps."))

        root.addView(Ui.section(ctx, "NAMES"))
        val owner = Ui.input(ctx, "Phone owner name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS); root.addView(owner)
        val userN = Ui.input(ctx, "Easy Life user name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS); root.addView(userN)
        root.addView(Ui.help(ctx, "Names are saved in CAPITAL letters."))

        root.addView(Ui.section(ctx, "6-DIGIT DEACTIVATION PIN"))
        val pin1 = Ui.pinInput(ctx, "PIN (6 digits)"); root.addView(pin1)
        val pin2 = Ui.pinInput(ctx, "PIN again"); root.addView(pin2)
        root.addView(Ui.help(ctx,
            "This PIN switches Easy Life OFF and opens Settings. Do not tell it to the Easy Life user."))

        root.addView(Ui.section(ctx, "HINT QUESTION (if PIN is forgotten)"))
        val questions = arrayOf(
            "Your mother's birth village?",
            "Name of your first school?",
            "Your favourite teacher's name?",
            "Your first mobile number's last 4 digits?",
            "Name of your best childhood friend?"
        )
        // The spinner keeps the order of the questions array, and the chosen question's text, not
        // its index, is what gets saved.
        val qSpinner = Spinner(ctx)
        qSpinner.adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, questions)
        root.addView(qSpinner)
        val hintAns = Ui.input(ctx, "Answer"); root.addView(hintAns)
        root.addView(Ui.help(ctx,
            "If the PIN is forgotten, the right answer switches Easy Life OFF. Capital/small letters do not matter."))

        root.addView(Ui.section(ctx, "PHONE NUMBERS"))
        val own = Ui.phoneInput(ctx, "This phone's number"); root.addView(own)
        val second = Ui.phoneInput(ctx, "2nd phone number (owner's other phone)"); root.addView(second)
        root.addView(Ui.help(ctx,
            "When a help ticket is made, our server sends the pass code to this 2nd phone number at once (SMS and, if that phone has Easy Life, an app message)."))

        root.addView(Ui.section(ctx, "SERVER"))
        val serverIn = Ui.input(ctx, "Server address", InputType.TYPE_TEXT_VARIATION_URI)
        // The field is prefilled with the stored server value, so simply saving keeps the current
        // server.
        serverIn.setText(store.serverUrl)
        root.addView(serverIn)
        root.addView(Ui.help(ctx,
            "Leave as it is. Our hosting server sends activation/deactivation commands, pass codes and messages."))

        root.addView(Ui.button(ctx, "SAVE AND CONTINUE", 0xFF2E7D32.toInt(), height = 64) {
            // Checks run top to bottom and only the first failing message is shown. For example,
            // "12345a" fails the 6-digit rule, and matching PINs are compared only after that.
            val err = when {
                owner.text.isBlank() || userN.text.isBlank() -> "Please fill both names"
                !Regex("\\d{6}").matches(pin1.text.toString()) -> "PIN must be exactly 6 digits"
                pin1.text.toString() != pin2.text.toString() -> "The two PINs are not the same"
                // The answer is trimmed first, so " a " counts as one character and is rejected.
                hintAns.text.trim().length < 2 -> "Please write the hint answer"
                // Only digits are counted. "+91 98765 43210" gives 12 digits and passes, while
                // "98765-4321" gives 9 and fails. This phone's own number is not checked at all.
                second.text.replace(Regex("\\D"), "").length < 10 -> "Please write a full 10-digit 2nd phone number"
                else -> null
            }
            // return@button leaves only the click lambda, so nothing is saved when any check
            // fails.
            if (err != null) { Ui.toast(ctx, err); return@button }
            store.ownerName = owner.text.toString().trim()
            store.userName = userN.text.toString().trim()
            store.setPin(pin1.text.toString())
            store.hintQuestion = qSpinner.selectedItem.toString()
            store.setHintAnswer(hintAns.text.toString())
            store.ownPhone = own.text.toString().trim()
            store.secondPhone = second.text.toString().trim()
            val s = serverIn.text.toString().trim()
            // A blank server field falls back to Store.DEFAULT_SERVER instead of saving an empty
            // address.
            store.serverUrl = if (s.isEmpty()) Store.DEFAULT_SERVER else s
            // setupDone is set only after every other field has been written.
            store.setupDone = true
            // register device with server
            thread { try { Api(ctx).register() } catch (e: Exception) {} }
            // go straight to settings, already unlocked
            startActivity(Intent(ctx, SettingsActivity::class.java).putExtra(SettingsActivity.UNLOCKED, true))
            // Finishing removes the setup screen from the back stack, so Back from Settings does
            // not return to it.
            finish()
        })
    }
}
