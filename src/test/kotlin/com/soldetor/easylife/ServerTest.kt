/*
 * Runs screens and Api calls against ServerStandIn, a local server made for each test and closed
 * after it. Each test checks both what the app stores and what the server logged. registered()
 * builds on ready(): it points the store at that server and registers, which gives the device id
 * that desk() messages and commands are addressed to. Results that depend on the server are
 * awaited with waitFor rather than asserted at once.
 */
package com.soldetor.easylife

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val server = ServerStandIn()
    @After fun stop() = server.close()

    private fun registered() = ready().apply { serverUrl = server.url; Api(app).register() }

    /**
     * Setup alone triggers registration. Once a device id is stored, settings must display it, and
     * the helpline 1800111222 must have been stored too.
     */
    @Test fun setupRegistersAndSettingsShowsTheDeviceId() {
        fillSetup(server.url)
        val st = Store(app)
        waitFor("registered") { st.deviceId.isNotEmpty() }
        assertTrue(launch(SettingsActivity::class.java) { putExtra(SettingsActivity.UNLOCKED, true) }.shows(st.deviceId))
        assertEquals("1800111222", st.helpline)
    }

    /**
     * The help path is FORGOT PIN, then GET HELP, then GENERATE. The pass code goes to a number
     * shown masked down to its last four digits, 3210.
     */
    @Test fun helpTicketPassCodeSwitchesOffAndOpensSettings() {
        val st = registered().apply { Mode.activate(this, "MANUAL") }
        val u = launch(UnlockActivity::class.java)
        u.click("FORGOT PIN?"); u.click("NOT SUCCEEDED – GET HELP"); u.click("GENERATE HELP TICKET")
        waitFor("ticket") { u.shows("Pass code sent to ******3210") }
        // The code is the six characters that follow "pass code " in the server's log line.
        val code = server.log.first { "pass code" in it }.substringAfter("pass code ").take(6)
        u.type("Pass code", "000000"); u.click("OPEN WITH PASS CODE")
        waitFor("refusal") { u.shows("Pass code not correct or expired") }
        st.clearPasscode()                                  // so the server checks it
        u.type("Pass code", code); u.click("OPEN WITH PASS CODE")
        waitFor("switched off") { !Mode.isActive(st) }
        assertTrue(nextStarted().opens(SettingsActivity::class.java)); assertEquals("", st.openTicket)
        waitFor("report") { server.log.any { "OFF:HELP" in it } }
    }

    /**
     * The first SOS must be reported as sent by both SMS and server. After the server is closed,
     * the same button must still send the SMS and say that the server was not reached.
     */
    @Test fun sosReachesTheServerAndSaysWhenItDoesNot() {
        registered()
        launch(EmergencyActivity::class.java).click("✉ SEND SOS MESSAGE")
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "SOS sent by SMS and to server" }
        assertTrue(server.log.any { it.startsWith("SOS") && "SMS to 9876543210" in it })
        server.close()
        launch(EmergencyActivity::class.java).click("✉ SEND SOS MESSAGE")
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "SOS SMS sent (server not reached)" }
    }

    /**
     * The helpline is emptied first, so a help desk button showing 1800111222 proves that SYNC NOW
     * fetched it again. The school message posted through desk() is listed as SCHOOL MSG (1), and
     * opening it leaves no unread push.
     */
    @Test fun syncNowBringsHelplineAndSchoolMessages() {
        val st = registered().apply { helpline = "" }
        assertEquals(200, server.desk("message", """{"deviceId":"${st.deviceId}","title":"SCHOOL","body":"Bus is late"}"""))
        launch(SettingsActivity::class.java) { putExtra(SettingsActivity.UNLOCKED, true) }.click("SYNC NOW")
        waitFor("sync") { ShadowToast.getTextOfLatestToast() == "Server OK" }
        launch(EmergencyActivity::class.java).click("📞 CALL HELP DESK  1800111222")
        assertEquals("tel:1800111222", nextStarted()!!.dataString)
        val sms = launch(SmsActivity::class.java)
        sms.click("SCHOOL MSG (1)")
        assertTrue(sms.shows("Bus is late")); assertEquals(0, st.unreadPush())
    }

    /**
     * Each command is posted at the server and picked up by Api.poll(): ON sets the mode with
     * reason SERVER, and OFF ends it.
     */
    @Test fun serverCommandsSwitchTheModeOnAndOff() {
        val st = registered()
        server.desk("command", """{"deviceId":"${st.deviceId}","command":"ON"}"""); Api(app).poll()
        assertEquals("SERVER", Mode.reason(st))
        server.desk("command", """{"deviceId":"${st.deviceId}","command":"OFF"}"""); Api(app).poll()
        assertFalse(Mode.isActive(st))
    }
}
