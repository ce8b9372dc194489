/*
 * Shows a two-tab screen: SMS conversations read from the phone's SMS provider, and server
 * messages kept in Store. The fields tab and thread hold the screen state, and every change to
 * them is followed by show(), which throws away and rebuilds the whole view. The back button
 * leaves an open conversation before it closes the activity. compose sends a text through
 * SmsManager and then opens the conversation for that number.
 */
package com.soldetor.easylife

import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.provider.Telephony
import android.telephony.SmsManager
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SmsActivity : Activity() {
    /**
     * mine is true only for rows whose type is the sent type; it decides bubble side and colour.
     */
    private data class Sms(val addr: String, val body: String, val time: Long, val mine: Boolean)

    private lateinit var st: Store
    private var tab = 0          // 0 = SMS threads, 1 = school messages
    /**
     * Null means the thread list is shown; otherwise it holds the address of the open
     * conversation, compared exactly against each row's address.
     */
    private var thread: String? = null
    private val fmt = SimpleDateFormat("dd-MM HH:mm", Locale.US)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        st = Store(this)
        show()
    }

    @Deprecated("handled")
    override fun onBackPressed() {
        if (thread != null) { thread = null; show() } else finish()
    }

    /**
     * Returns at most 500 rows, newest first. A null address becomes "?". Any exception, such as a
     * missing read permission, gives an empty list instead of a crash.
     */
    private fun load(): List<Sms> {
        val out = ArrayList<Sms>()
        try {
            // LIMIT is appended to the sort-order argument, which becomes the query's ORDER BY
            // clause.
            contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("address", "body", "date", "type"),
                null, null, "date DESC LIMIT 500")?.use { c ->
                while (c.moveToNext()) {
                    out.add(Sms(c.getString(0) ?: "?", c.getString(1) ?: "",
                        c.getLong(2), c.getInt(3) == Telephony.Sms.MESSAGE_TYPE_SENT))
                }
            }
        } catch (e: Exception) { return emptyList() }
        return out
    }

    private fun show() {
        val root = LinearLayout(this); root.orientation = LinearLayout.VERTICAL; root.setBackgroundColor(0xFFF3F6FA.toInt())
        val top = Ui.row(this); top.setBackgroundColor(0xFF1F4E79.toInt())
        // Read before this tab is drawn, so the label shows the count once; the school tab then
        // marks all as read, and the next rebuild drops the number.
        val unread = st.unreadPush()
        top.addView(Ui.button(this, "\u2b05", 0xFF1F4E79.toInt(), 20f, 56) { onBackPressed() },
            LinearLayout.LayoutParams(Ui.dp(this, 60), Ui.dp(this, 56)))
        top.addView(Ui.button(this, "SMS", if (tab == 0) 0xFF0D3355.toInt() else 0xFF1F4E79.toInt(), 17f, 56) { tab = 0; thread = null; show() },
            LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1f))
        top.addView(Ui.button(this, "SCHOOL MSG" + (if (unread > 0) " ($unread)" else ""), if (tab == 1) 0xFF0D3355.toInt() else 0xFF1F4E79.toInt(), 15f, 56) { tab = 1; thread = null; show() },
            LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1.3f))
        root.addView(top)

        // Height 0 with weight 1 lets the scroll area fill the space under the fixed top bar.
        val body = Ui.col(this, 10); root.addView(Ui.scroll(this, body), LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        if (tab == 1) {                                   // school messages from the server
            val msgs = st.messages.reversed()
            if (msgs.isEmpty()) body.addView(Ui.text(this, "No messages from the server yet.", 16f))
            for (m in msgs) {
                body.addView(Ui.col(this, 12).apply {
                    // Read state is checked before markAllPushRead runs, so unread cards get the
                    // tinted background on the first view only.
                    background = Ui.round(if (m.read) 0xFFFFFFFF.toInt() else 0xFFFFF3E0.toInt(), 18f)
                    addView(Ui.text(this@SmsActivity, m.title.ifEmpty { "MESSAGE" }, 17f, true, 0xFF1F4E79.toInt()))
                    addView(Ui.text(this@SmsActivity, m.body, 17f))
                    addView(Ui.text(this@SmsActivity, fmt.format(Date(m.time)), 12f, false, 0xFF5F6B7A.toInt()))
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = 12 })
            }
            st.markAllPushRead()
            setContentView(root); return
        }

        // --- SMS tab ---
        val msgs = load()
        val th = thread
        if (th == null) {
            body.addView(Ui.button(this, "+ NEW MESSAGE", 0xFF2E7D32.toInt()) { compose(null) })
            // groupBy keeps first-seen order, and rows arrive newest first, so threads are sorted
            // by latest activity and list.first() is the newest text. For example, rows A at
            // 10:05, B at 10:00 and A at 9:00 give A then B, and A's preview is the 10:05 text.
            msgs.groupBy { it.addr }.forEach { (addr, list) ->
                body.addView(Ui.button(this, "$addr\n${list.first().body.take(40)}", 0xFF37474F.toInt(), 15f, 72) {
                    thread = addr; show()
                }.apply { isAllCaps = false; gravity = Gravity.START or Gravity.CENTER_VERTICAL })
            }
            if (msgs.isEmpty()) body.addView(Ui.text(this, "No SMS (or SMS permission not given).", 16f))
        } else {
            body.addView(Ui.text(this, th, 20f, true, 0xFF1F4E79.toInt()))
            // Reversed so the oldest message is at the top, like a chat.
            for (m in msgs.filter { it.addr == th }.reversed()) {
                body.addView(Ui.text(this, m.body + "\n" + fmt.format(Date(m.time)), 17f, false,
                    if (m.mine) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()).apply {
                    background = Ui.round(if (m.mine) 0xFF1F4E79.toInt() else 0xFFFFFFFF.toInt(), 24f); setPadding(24, 16, 24, 16)
                }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    // Sent bubbles sit on the right and received bubbles on the left.
                    gravity = if (m.mine) Gravity.END else Gravity.START; bottomMargin = 10
                })
            }
            body.addView(Ui.button(this, "REPLY", 0xFF2E7D32.toInt()) { compose(th) })
        }
        setContentView(root)
    }

    /**
     * When to is null, the dialog shows a number field. When replying, the field is hidden but
     * filled with to, so n still holds the thread address.
     */
    private fun compose(to: String?) {
        val form = Ui.col(this)
        val num = Ui.phoneInput(this, "Number")
        if (to != null) num.setText(to)
        val msg = Ui.input(this, "Message",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        if (to == null) form.addView(num)
        form.addView(msg)
        AlertDialog.Builder(this).setTitle(if (to == null) "New message" else "Reply to $to").setView(form)
            .setPositiveButton("SEND") { _, _ ->
                val n = num.text.toString().trim(); val m = msg.text.toString().trim()
                if (n.isEmpty() || m.isEmpty()) { Ui.toast(this, "Number and message are needed"); return@setPositiveButton }
                try {
                    // API 31 and later get the manager as a system service; older versions use the
                    // default instance.
                    val sm = if (Build.VERSION.SDK_INT >= 31) getSystemService(SmsManager::class.java)
                             else SmsManager.getDefault()
                    // divideMessage splits long text into SMS-sized parts. No sent or delivery
                    // intents are passed, so "Message sent" only means no exception was thrown.
                    sm.sendMultipartTextMessage(n, null, sm.divideMessage(m), null, null)
                    Ui.toast(this, "Message sent"); thread = n; show()
                } catch (e: Exception) { Ui.toast(this, "Not sent: ${e.message}") }
            }.setNegativeButton("CANCEL", null).show()
    }
}
