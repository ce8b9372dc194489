package com.soldetor.easylife

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.telecom.TelecomManager
import android.view.accessibility.AccessibilityEvent

/**
 * The accessibility service "Easy Life Guard": while Easy Life mode is on, any window of an app
 * that is not allowed is covered by the dashboard. This app, the allowed apps, the phone's call
 * screen and the keyboard stay usable.
 */
class BlockerService : AccessibilityService() {

    override fun onAccessibilityEvent(e: AccessibilityEvent?) {
        if (e?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = e.packageName?.toString() ?: return
        val st = Store(this)
        if (!Mode.isActive(st) || pkg == packageName || pkg in st.allowedApps) return
        if (pkg == getSystemService(TelecomManager::class.java)?.defaultDialerPackage) return
        val keyboard = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        if (keyboard != null && ComponentName.unflattenFromString(keyboard)?.packageName == pkg) return
        bringDashboard(this)
    }

    override fun onInterrupt() {}

    companion object {
        /** True when this service is among the enabled accessibility services. */
        fun isEnabled(c: Context): Boolean {
            val on = Settings.Secure.getString(c.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            val me = ComponentName(c, BlockerService::class.java)
            return on.split(':').any { ComponentName.unflattenFromString(it) == me }
        }

        /** Shows the simple-phone dashboard on top of everything. */
        fun bringDashboard(c: Context) = c.startActivity(Intent(c, DashboardActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }
}
