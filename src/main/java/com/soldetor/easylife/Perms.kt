/*
 * Lists the runtime permissions the app needs and checks the special grants that only Settings can
 * give. missing() turns all these checks into plain-language lines, and MainActivity shows them on
 * each resume. The ask and open functions only launch system screens and get no answer back here.
 * A grant made there therefore shows up the next time missing() runs.
 */
package com.soldetor.easylife

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * Runtime permissions the app needs, and ways to open the right Settings
 * screens for the special ones a normal app can't grant to itself
 * (accessibility, device admin, battery optimisation, home app).
 */
object Perms {

    /**
     * A getter, so the list is rebuilt on each read. POST_NOTIFICATIONS exists only from API 33
     * and is left out below that.
     */
    val RUNTIME: Array<String>
        get() = buildList {
            add(Manifest.permission.CALL_PHONE)
            add(Manifest.permission.READ_CONTACTS)
            add(Manifest.permission.READ_SMS)
            add(Manifest.permission.SEND_SMS)
            add(Manifest.permission.RECEIVE_SMS)
            add(Manifest.permission.READ_PHONE_STATE)
            add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }.toTypedArray()

    fun has(c: Context, p: String) = c.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
    fun adminOn(c: Context): Boolean {
        val dpm = c.getSystemService(DevicePolicyManager::class.java)
        // Checks the AdminReceiver component, the same one askAdmin asks the user to activate.
        return dpm.isAdminActive(ComponentName(c, AdminReceiver::class.java))
    }
    fun batteryFree(c: Context): Boolean =
        c.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(c.packageName)

    /** Human-readable list of everything still missing. */
    fun missing(c: Context): List<String> {
        val out = mutableListOf<String>()
        // All runtime permissions share one line, so a single missing permission is enough to add
        // it.
        if (RUNTIME.any { !has(c, it) }) out += "Phone, SMS, contacts, camera, notifications"
        if (!BlockerService.isEnabled(c)) out += "Accessibility: Easy Life Guard (needed to hide other apps)"
        if (!adminOn(c)) out += "Device admin (stops removal of the app)"
        if (!batteryFree(c)) out += "Battery: no restriction (keeps face & schedule live)"
        return out
    }

    /**
     * Request code 7, and the answer arrives in the calling activity's onRequestPermissionsResult.
     */
    fun askRuntime(a: Activity) = a.requestPermissions(RUNTIME, 7)
    fun openAccessibility(a: Activity) = a.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    fun askAdmin(a: Activity) = a.startActivity(
        Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName(a, AdminReceiver::class.java))
            .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Stops Easy Life from being removed without the owner."))
    /**
     * The package: URI limits the system dialog to this app alone.
     */
    fun askBattery(a: Activity) = a.startActivity(
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${a.packageName}")))
    /**
     * Opens the default-home-app screen, where the user can pick this app as the launcher.
     */
    fun openHomeChooser(a: Activity) = a.startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
}
