/*
 * Drives each screen of the app under Robolectric the way a user would, with no server behind it,
 * and checks what the screen shows, what it stores and which activity or service it starts next.
 * Most tests begin from ready(), which the assertions expect to leave an owner ANN with PIN 123456
 * and hint answer "blue sky". They then launch a screen and act on its visible labels and field
 * placeholders. Contacts and SMS come from rows served under a content authority, toasts are read
 * through ShadowToast, and started intents are read with nextStarted() after the action that
 * should start them.
 */
package com.soldetor.easylife

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Reads only the most recent toast, so each check sees the message left by the last action.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * With nothing stored yet, the launcher screen hands over to SetupActivity, which must show
     * its FIRST SETUP heading when built from the very intent that was started.
     */
    @Test fun launcherOpensFirstSetup() {
        launch(MainActivity::class.java)
        val setup = nextStarted()!!
        assertTrue(setup.opens(SetupActivity::class.java))
        assertTrue(Robolectric.buildActivity(SetupActivity::class.java, setup).setup().get().shows("FIRST SETUP"))
    }

    /**
     * Setup must store the owner name, a PIN and hint answer that pass their checks, and the
     * server URL as typed. It then opens settings with the unlocked extra set, so the PIN just
     * chosen is not asked for again.
     */
    @Test fun setupSavesAllAndOpensSettingsUnlocked() {
        fillSetup("http://127.0.0.1:1")
        val st = Store(app)
        assertTrue(st.setupDone); assertEquals("ANN", st.ownerName); assertTrue(st.checkPin("123456"))
        assertTrue(st.checkHint("blue sky")); assertEquals("http://127.0.0.1:1", st.serverUrl)
        val next = nextStarted()
        assertTrue(next.opens(SettingsActivity::class.java) && next!!.getBooleanExtra("unlocked", false))
    }

    /**
     * The second argument makes the repeated PIN differ from the first, so setup must show the
     * mismatch toast, leave setupDone false and start nothing.
     */
    @Test fun setupRefusesDifferentPins() {
        fillSetup("http://127.0.0.1:1", "654321")
        assertEquals("The two PINs are not the same", toast())
        assertFalse(Store(app).setupDone); assertNull(nextStarted())
    }

    /**
     * With setup done and nothing registered, the main screen reports NOT REGISTERED and mode OFF,
     * and starts GuardService by itself. ACTIVATE NOW turns the mode on with reason MANUAL,
     * finishes and opens the dashboard; launching the main screen again while the mode is on goes
     * straight to the dashboard.
     */
    @Test fun mainScreenShowsTheOwnerAndActivatesNow() {
        val st = ready()
        val main = launch(MainActivity::class.java)
        assertTrue(main.shows("Phone owner: ANN") && main.shows("NOT REGISTERED") && main.shows("mode is OFF"))
        assertTrue(shadowOf(app).nextStartedService.opens(GuardService::class.java))
        main.click("ACTIVATE NOW")
        assertEquals("MANUAL", Mode.reason(st)); assertTrue(main.isFinishing)
        assertTrue(nextStarted().opens(DashboardActivity::class.java))
        launch(MainActivity::class.java)
        assertTrue(nextStarted().opens(DashboardActivity::class.java))
    }

    /**
     * After 9, 8 and 7 are pressed, Ann's number holds 987 inside 98765 while Bob's 0123 456 789
     * has 789 but not 987, so only ANN stays listed.
     */
    @Test fun dialerFiltersContactsByDigitsAndCalls() {
        Rows(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), arrayOf("Ann", "+91 98765 43210"), arrayOf("Bob", "0123 456 789")).serve("com.android.contacts")
        val d = launch(DialerActivity::class.java)
        assertTrue(d.shows("BOB"))
        d.click("9"); d.click("8"); d.click("7")
        assertTrue(d.shows("ANN")); assertFalse(d.shows("BOB"))
        // CALL dials the typed digits, so the data is tel:987; tapping a name instead dials that
        // contact's stored number with its spaces kept.
        d.click("📞 CALL")
        nextStarted()!!.let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel:987", it.dataString) }
        d.click("ANN")
        assertEquals("+91 98765 43210", nextStarted()!!.data!!.schemeSpecificPart)
    }

    /** Robolectric has no SMS service to name the default subscription that divideMessage asks for. */
    @Implements(android.telephony.SmsManager::class)
    class SubscribedSmsManager : ShadowSmsManager() {
        @Implementation fun getSubscriptionId() = 1
    }

    /**
     * Each thread is listed as its address over its body, "555\nsee you" for example. Opening 555
     * shows only its own messages, and REPLY sends the dialog text to 555 as a multipart message
     * with a single part, read back through the shadow.
     */
    @Config(shadows = [SubscribedSmsManager::class])
    @Test fun smsThreadsOpenAndReplyIsSent() {
        Rows(arrayOf("address", "body", "date", "type"), arrayOf("555", "see you", 2000L, 1), arrayOf("777", "hello", 1000L, 2)).serve("sms")
        val s = launch(SmsActivity::class.java)
        assertTrue(s.shows("555\nsee you") && s.shows("777\nhello"))
        s.click("555")
        assertTrue(s.shows("see you")); assertFalse(s.shows("hello"))
        s.click("REPLY")
        confirmDialog("Message" to "on my way")
        assertEquals("Message sent", toast())
        val sent = shadowOf(s.getSystemService(android.telephony.SmsManager::class.java)).lastSentMultipartTextMessageParams
        assertEquals("555", sent.destinationAddress); assertEquals("on my way", sent.parts.single())
    }

    /**
     * Opens the PIN screen with a purpose extra; switch-off is the default, and FOR_SETTINGS is
     * passed to reach settings instead.
     */
    private fun unlock(purpose: Int = UnlockActivity.FOR_DEACTIVATE) =
        launch(UnlockActivity::class.java) { putExtra(UnlockActivity.PURPOSE, purpose) }

    /**
     * A right PIN with the switch-off purpose ends the mode, shows the OFF toast, finishes the
     * screen and returns to MainActivity.
     */
    @Test fun rightPinSwitchesOffAndOpensMain() {
        val st = ready().apply { Mode.activate(this, "MANUAL") }
        val u = unlock()
        u.type("● ● ● ● ● ●", "123456"); u.click("OPEN")
        assertFalse(Mode.isActive(st)); assertEquals("Easy Life is OFF", toast()); assertTrue(u.isFinishing)
        assertTrue(nextStarted().opens(MainActivity::class.java))
    }

    /**
     * Four wrong PINs give only the Wrong PIN toast; the fifth shows the lock message, and after
     * that even 123456 is refused with the locked toast while the mode stays on.
     */
    @Test fun fiveWrongPinsLockEvenTheRightOne() {
        val st = ready().apply { Mode.activate(this, "MANUAL") }
        val u = unlock()
        repeat(4) { u.type("● ● ● ● ● ●", "000000"); u.click("OPEN") }
        assertEquals("Wrong PIN", toast()); assertFalse(u.shows("Too many wrong PINs"))
        u.type("● ● ● ● ● ●", "000000"); u.click("OPEN")
        assertTrue(u.shows("Too many wrong PINs"))
        u.type("● ● ● ● ● ●", "123456"); u.click("OPEN")
        assertEquals("Locked for a few minutes. Use FORGOT PIN.", toast()); assertTrue(Mode.isActive(st))
    }

    /**
     * A wrong answer keeps the mode on. " BLUE sky" must match the stored "blue sky", so neither
     * case nor the leading space may matter; a match switches the mode off and opens settings.
     */
    @Test fun hintAnswerSwitchesOffAndAsksForNewPin() {
        val st = ready().apply { Mode.activate(this, "MANUAL") }
        val u = unlock()
        u.click("FORGOT PIN?")
        assertTrue(u.shows("Colour?"))
        u.type("Answer", "red"); u.click("CHECK ANSWER")
        assertEquals("Answer not correct", toast()); assertTrue(Mode.isActive(st))
        u.type("Answer", " BLUE sky"); u.click("CHECK ANSWER")
        assertFalse(Mode.isActive(st))
        assertTrue(nextStarted().opens(SettingsActivity::class.java))
    }

    /**
     * With FOR_SETTINGS the right PIN opens settings with UNLOCKED set.
     */
    @Test fun settingsBehindThePin() {
        ready()
        unlock(UnlockActivity.FOR_SETTINGS).apply { type("● ● ● ● ● ●", "123456"); click("OPEN") }
        assertTrue(nextStarted()!!.getBooleanExtra(SettingsActivity.UNLOCKED, false))
    }

    /**
     * Skips the PIN screen by passing UNLOCKED directly.
     */
    private fun settings() = launch(SettingsActivity::class.java) { putExtra(SettingsActivity.UNLOCKED, true) }

    /**
     * The first dialog is accepted unchanged and yields days 1 to 6, later labelled Mon to Sat.
     * Times are kept in minutes from midnight: 09:30 is 9 × 60 + 30 = 570 and 11:00 is 660.
     * Clicking the row with that label removes the slot.
     */
    @Test fun settingsAddsAndRemovesATimeSlot() {
        val st = ready()
        val s = settings()
        s.click("+ ADD TIME SLOT")
        confirmDialog()
        // The start picker is answered first and the end picker second; each one is taken as the
        // latest dialog after the previous press, so the order of the pairs matters.
        for ((h, m) in listOf(9 to 30, 11 to 0)) (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(h, m); getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        }
        assertEquals(listOf(Slot(setOf(1, 2, 3, 4, 5, 6), 570, 660)), st.slots)
        s.click("Mon Tue Wed Thu Fri Sat  09:30 – 11:00")
        assertTrue(st.slots.isEmpty())
    }

    /**
     * Two different entries leave 123456 working; two equal entries replace it, keep the hint
     * answer and show the PIN changed toast.
     */
    @Test fun settingsChangesThePinOnlyWhenTypedTwice() {
        val st = ready()
        val s = settings()
        s.click("CHANGE PIN / HINT"); confirmDialog("New PIN" to "111111", "New PIN again" to "222222")
        assertTrue(st.checkPin("123456"))
        s.click("CHANGE PIN / HINT"); confirmDialog("New PIN" to "111111", "New PIN again" to "111111")
        assertTrue(st.checkPin("111111")); assertTrue(st.checkHint("blue sky")); assertEquals("PIN changed", toast())
    }

    /**
     * The name is stored upper-cased, so carl becomes CARL, and the phone number as typed. Asking
     * for 900 rest minutes stores 600, so the value is capped there.
     */
    @Test fun settingsSaveAndCloseKeepsNamesAndRestMinutes() {
        val st = ready()
        val s = settings()
        s.type("Easy Life user name", "carl"); s.type("2nd phone number", "1112223334")
        s.type("Rest minutes after PIN switch-off", "900"); s.click("SAVE & CLOSE")
        assertEquals("CARL", st.userName); assertEquals("1112223334", st.secondPhone); assertEquals(600, st.facePauseMinutes)
        assertTrue(s.isFinishing)
    }

    /**
     * The row marked ✖ asks for device admin with an intent that carries this app's AdminReceiver.
     * Once the shadow policy manager reports that receiver active, Perms.missing lists no entry
     * that mentions Device admin.
     */
    @Test fun deviceAdminIsAskedForAndThenCounted() {
        val admin = android.content.ComponentName(app, AdminReceiver::class.java)
        ready(); settings().click("✖  Device admin")
        assertEquals(admin, nextStarted()!!.getParcelableExtra(android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN, android.content.ComponentName::class.java))
        shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager::class.java)).setActiveAdmin(admin)
        assertFalse(Perms.missing(app).any { "Device admin" in it })
    }

    /**
     * Two stored messages make the button read MESSAGES (2). The allowed package is given an
     * installed label and a launcher activity, so the dashboard shows School App, and tapping it
     * starts that package. SWITCH OFF opens UnlockActivity with purpose extra 1.
     */
    @Test fun dashboardButtonsOpenTheirScreens() {
        val st = ready().apply { Mode.activate(this, "MANUAL"); allowedApps = setOf("org.school") }
        st.addMessage(PushMsg(1, "", "a", 0, false)); st.addMessage(PushMsg(2, "", "b", 0, false))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.school"
            applicationInfo = ApplicationInfo().apply { packageName = "org.school"; nonLocalizedLabel = "School App" }
        })
        shadowOf(app.packageManager).addActivityIfNotPresent(android.content.ComponentName("org.school", "org.school.Main"))
        shadowOf(app.packageManager).addIntentFilterForActivity(android.content.ComponentName("org.school", "org.school.Main"),
            android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val d = launch(DashboardActivity::class.java)
        assertTrue(d.shows("BOB"))
        d.click("📞 CALLS"); assertTrue(nextStarted().opens(DialerActivity::class.java))
        d.click("✉ MESSAGES (2)"); assertTrue(nextStarted().opens(SmsActivity::class.java))
        d.click("School App"); assertEquals("org.school", nextStarted()!!.component!!.packageName)
        d.click("🆘 EMERGENCY HELP"); assertTrue(nextStarted().opens(EmergencyActivity::class.java))
        d.click("SWITCH OFF")
        nextStarted()!!.let { assertTrue(it.opens(UnlockActivity::class.java)); assertEquals(1, it.getIntExtra("purpose", 0)) }
    }

    /**
     * With the mode off, the dashboard does not stay open: it finishes and opens MainActivity.
     */
    @Test fun dashboardHandsOverToMainWhenTheModeIsOff() {
        ready()
        val d = launch(DashboardActivity::class.java)
        assertTrue(d.isFinishing); assertTrue(nextStarted().opens(MainActivity::class.java))
    }

    /**
     * window() feeds the service a window-change event from the given package. While the mode is
     * off nothing starts. Once it is on, the allowed package and this app pass, and any other
     * package brings up the dashboard.
     */
    @Test fun blockerBringsTheDashboardOnlyWhileOnAndForOtherApps() {
        val st = ready().apply { allowedApps = setOf("org.school") }
        val b = Robolectric.buildService(BlockerService::class.java).create().get()
        fun window(pkg: String) = b.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        window("com.games"); assertNull(nextStarted())
        Mode.activate(st, "MANUAL")
        window("org.school"); window(app.packageName); assertNull(nextStarted())
        window("com.games"); assertTrue(nextStarted().opens(DashboardActivity::class.java))
    }

    /**
     * The setting is a colon-separated list of package/class names, and the check must find this
     * app's BlockerService even when another service is listed before it.
     */
    @Test fun blockerIsEnabledWhenListedInAccessibilitySettings() {
        assertFalse(BlockerService.isEnabled(app))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "a.b/a.b.S:com.soldetor.easylife/com.soldetor.easylife.BlockerService")
        assertTrue(BlockerService.isEnabled(app))
    }
}
