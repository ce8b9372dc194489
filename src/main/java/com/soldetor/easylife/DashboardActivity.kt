package com.soldetor.easylife

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** The simple phone the Easy Life user sees while the mode is on. */
class DashboardActivity : Activity() {
    private lateinit var st: Store

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        st = Store(this)
    }

    /** Redrawn on every resume, so the unread count and the allowed apps are fresh. */
    override fun onResume() {
        super.onResume()
        // The slot ended or the server switched the mode off: back to the full phone.
        if (!Mode.isActive(st)) { startActivity(Intent(this, MainActivity::class.java)); finish(); return }
        val root = Ui.screen(this, "EASY LIFE")
        root.addView(Ui.text(this, st.userName, 22f, true))
        root.addView(Ui.help(this, "Simple phone is ON (${Mode.reason(st)}). Only calls, messages and allowed apps."))
        root.addView(Ui.button(this, "📞 CALLS", 0xFF2E7D32.toInt(), 22f, 80) { open(DialerActivity::class.java) })
        val unread = st.unreadPush()
        root.addView(Ui.button(this, "✉ MESSAGES" + (if (unread > 0) " ($unread)" else ""), 0xFF1F4E79.toInt(), 22f, 80) {
            open(SmsActivity::class.java)
        })
        for (pkg in st.allowedApps.sorted()) {
            val launch = packageManager.getLaunchIntentForPackage(pkg) ?: continue
            val label = try { packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString() }
                        catch (e: Exception) { pkg }
            root.addView(Ui.button(this, label, 0xFF37474F.toInt(), 20f, 72) { startActivity(launch) })
        }
        root.addView(Ui.button(this, "🆘 EMERGENCY HELP", 0xFFC62828.toInt(), 20f, 72) { open(EmergencyActivity::class.java) })
        root.addView(Ui.button(this, "SWITCH OFF", 0xFF5F6B7A.toInt(), 16f, 56) {
            startActivity(Intent(this, UnlockActivity::class.java).putExtra(UnlockActivity.PURPOSE, UnlockActivity.FOR_DEACTIVATE))
        })
    }

    private fun open(c: Class<out Activity>) = startActivity(Intent(this, c))
}
