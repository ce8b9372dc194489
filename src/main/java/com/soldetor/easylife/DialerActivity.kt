/*
 * Builds a dialler whose typed digits live in one StringBuilder; every key press edits that buffer
 * and calls refresh, which redraws the display and rebuilds the contact list under it. Contacts
 * are read once in onCreate, before any view exists, and refresh filters that cached list by
 * matching the typed text against each number's digits. Tapping CALL or a contact row goes through
 * call, which tries a direct call and falls back to opening the system dialler.
 */
package com.soldetor.easylife

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** Own numeric keypad with a contacts list that filters by the typed digits. */
class DialerActivity : Activity() {
    /**
     * The typed number, and the only state that the keypad, the delete key and refresh share.
     */
    private val num = StringBuilder()
    private lateinit var display: TextView
    private lateinit var list: LinearLayout
    /**
     * Filled once at creation, with names upper-cased and numbers kept as stored.
     */
    private var contacts: List<Pair<String, String>> = emptyList() // name, number

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Loaded before the refresh at the end of onCreate, so the first list already has contacts
        // in it.
        contacts = loadContacts()
        val s = this
        val root = LinearLayout(s).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK) }
        display = TextView(s).apply { textSize = 36f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            setTypeface(Typeface.MONOSPACE, Typeface.BOLD); setPadding(0, Ui.dp(s, 18), 0, Ui.dp(s, 10)); hint = "Type number"; setHintTextColor(0xFF607D8B.toInt()) }
        root.addView(display)

        // stored-contacts quick list (filters as they type)
        list = Ui.col(s, 6)
        // A height of 0 with weight 1 lets the scrolling list take whatever height the display and
        // keypad leave free.
        root.addView(Ui.scroll(s, list), LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // keypad
        val keys = listOf("1","2","3","4","5","6","7","8","9","*","0","#")
        val pad = Ui.col(s, 6)
        // Twelve labels in chunks of three give four rows: 1-2-3, 4-5-6, 7-8-9 and *-0-#.
        keys.chunked(3).forEach { row ->
            pad.addView(Ui.row(s).apply {
                row.forEach { k -> addView(key(k) { num.append(k); refresh() }, LinearLayout.LayoutParams(0, Ui.dp(s, 64), 1f).apply { setMargins(6,6,6,6) }) }
            })
        }
        // call row: back | CALL | del / long-del clears
        pad.addView(Ui.row(s).apply {
            addView(key("⬅", 0xFF455A64.toInt()) { finish() }, LinearLayout.LayoutParams(0, Ui.dp(s, 64), 1f).apply { setMargins(6,6,6,6) })
            // CALL has weight 1.4 against 1 for each neighbour, so it gets 1.4/3.4, about 41%, of
            // the row width; with an empty number it does nothing.
            addView(key("📞 CALL", 0xFF2E7D32.toInt()) { if (num.isNotEmpty()) call(num.toString()) }, LinearLayout.LayoutParams(0, Ui.dp(s, 64), 1.4f).apply { setMargins(6,6,6,6) })
            addView(key("⌫", 0xFF455A64.toInt()) { if (num.isNotEmpty()) num.deleteCharAt(num.length - 1); refresh() }.apply {
                // Returning true consumes the long press, so the click handler does not also
                // delete a character.
                setOnLongClickListener { num.clear(); refresh(); true } // long-press = clear
            }, LinearLayout.LayoutParams(0, Ui.dp(s, 64), 1f).apply { setMargins(6,6,6,6) })
        })
        root.addView(pad)
        setContentView(root)
        // The first draw, with an empty buffer, lists the first 60 contacts.
        refresh()
    }

    private fun key(label: String, color: Int = 0xFF263238.toInt(), go: () -> Unit): Button = Button(this).apply {
        text = label; textSize = 26f; setTextColor(Color.WHITE); setTypeface(typeface, Typeface.BOLD)
        isAllCaps = false; background = Ui.round(color, Ui.dp(this@DialerActivity, 14)); setOnClickListener { go() }
    }

    private fun refresh() {
        display.text = num.toString()
        list.removeAllViews()
        val q = num.toString()
        // With no digits typed, the first 60 contacts show; otherwise each number is stripped to
        // digits and searched for the typed text, so typing 987 matches "+91 98765 43210" because
        // 919876543210 contains 987, and at most 30 matches show.
        val show = if (q.isEmpty()) contacts.take(60) else contacts.filter { it.second.replace(Regex("\\D"), "").contains(q) }.take(30)
        // This notice depends only on the cached list, not on the filter, so a search with no
        // matches just leaves the list empty.
        if (contacts.isEmpty()) list.addView(Ui.text(this, "No contacts (or contacts permission not given)", 15f, false, 0xFF90A4AE.toInt()))
        show.forEach { (n, p) ->
            list.addView(Ui.button(this, "$n   $p", 0xFF1E2A33.toInt(), 16f, 54) { call(p) }
                .apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL; isAllCaps = false })
        }
    }

    /**
     * Any failure, such as a missing contacts permission, gives an empty list instead of a crash.
     */
    private fun loadContacts(): List<Pair<String, String>> = try {
        val out = ArrayList<Pair<String, String>>()
        contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER), null, null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")?.use { c ->
            while (c.moveToNext()) out.add((c.getString(0) ?: "").uppercase() to (c.getString(1) ?: ""))
        }
        // Numbers are compared by their last 10 digits, so "+91 98765 43210" and "098765 43210"
        // count as one; distinctBy keeps the first, which is the alphabetically earliest name
        // because of the ASC order.
        out.distinctBy { it.second.replace(Regex("\\D"), "").takeLast(10) } // one entry per number
    } catch (e: Exception) { emptyList() }

    /** Place the call directly; if that is not allowed, open the dialler with the number instead. */
    private fun call(n: String) {
        // Uri.encode escapes characters such as # so they survive inside the tel: URI.
        try { startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(n)))) }
        catch (e: Exception) { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(n)))) }
    }
}
