/*
 * Shows an emergency screen with a call button for each number the store holds and an SOS button
 * that reports through two channels. The SOS handler first tries an SMS on the UI thread, then
 * sends the server request on a worker thread. It shows both outcomes in a single toast posted
 * back to the UI thread.
 */
package com.soldetor.easylife

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telephony.SmsManager
import kotlin.concurrent.thread

class EmergencyActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val s = this; val st = Store(s)
        val root = Ui.screen(this, "🆘 EMERGENCY HELP")

        root.addView(Ui.help(s, "Use these buttons in danger, or when Easy Life cannot be switched off. The phone owner or our help desk can also switch it off from the server."))

        root.addView(Ui.button(s, "📞 CALL 112 (POLICE / AMBULANCE / FIRE)", 0xFFC62828.toInt(), 17f, 72) { call("112") })
        // Empty numbers hide their buttons, so there is never a button that calls nothing.
        if (st.secondPhone.isNotEmpty())
            root.addView(Ui.button(s, "📞 CALL HOME  ${st.secondPhone}", 0xFFEF6C00.toInt(), 17f, 64) { call(st.secondPhone) })
        if (st.helpline.isNotEmpty())
            root.addView(Ui.button(s, "📞 CALL HELP DESK  ${st.helpline}", 0xFF1F4E79.toInt(), 17f, 64) { call(st.helpline) })

        root.addView(Ui.help(s, "SEND SOS sends an SMS from this phone to the 2nd phone, and tells our server, which also sends an SMS to the 2nd phone."))
        root.addView(Ui.button(s, "✉ SEND SOS MESSAGE", 0xFF6A1B9A.toInt(), 17f, 64) {
            val msg = "SOS from ${st.userName} (Easy Life phone ${st.ownPhone}). Please call back at once."
            var smsSent = false
            // Without a second phone no SMS is tried; a send failure is swallowed and smsSent
            // stays false.
            if (st.secondPhone.isNotEmpty()) try {
                // From API 31 SmsManager comes from the system service; older versions use
                // getDefault.
                val sm = if (Build.VERSION.SDK_INT >= 31) getSystemService(SmsManager::class.java) else SmsManager.getDefault()
                sm.sendTextMessage(st.secondPhone, null, msg, null, null); smsSent = true
            } catch (e: Exception) {}
            // The server request runs off the UI thread; smsSent is already settled by the time
            // the thread starts.
            thread {
                var serverSent = false
                try { Api(this).sos(msg); serverSent = true } catch (e: Exception) {}
                // The toast has to be shown on the UI thread, so the result is posted back there.
                runOnUiThread { Ui.toast(this, when {
                    smsSent && serverSent -> "SOS sent by SMS and to server"
                    smsSent -> "SOS SMS sent (server not reached)"
                    serverSent -> "SOS sent to server"
                    else -> "SOS could not be sent — please CALL 112"
                }) }
            }
        })

        root.addView(Ui.button(s, "BACK", 0xFF5F6B7A.toInt()) { finish() })
    }

    private fun call(n: String) {
        // 112 always opens the dialler with the number filled in instead of calling straight away;
        // other numbers try a direct call and fall back to the dialler if that throws.
        val act = if (n == "112") Intent.ACTION_DIAL else Intent.ACTION_CALL
        try { startActivity(Intent(act, Uri.parse("tel:" + Uri.encode(n)))) }
        catch (e: Exception) { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(n)))) }
    }
}
