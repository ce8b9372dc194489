package com.soldetor.easylife

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.Calendar
import java.util.Collections
import kotlin.concurrent.thread
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog

val app get() = RuntimeEnvironment.getApplication()

/** A store as after first setup: PIN 123456, hint answer "Blue Sky". */
fun ready(): Store = Store(app).apply {
    setupDone = true; ownerName = "Ann"; userName = "Bob"; secondPhone = "9876543210"
    hintQuestion = "Colour?"; setPin("123456"); setHintAnswer("Blue Sky"); serverUrl = "http://127.0.0.1:1"
}

/** A slot, every day, from an hour ago to an hour ahead. */
fun slotNow(): Slot {
    val c = Calendar.getInstance(); val m = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    return Slot((1..7).toSet(), (m + 1380) % 1440, (m + 60) % 1440)
}

fun <T : Activity> launch(c: Class<T>, extras: Intent.() -> Unit = {}): T =
    Robolectric.buildActivity(c, Intent(app, c).apply(extras)).setup().get()

fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
fun Activity.views() = views(window.decorView)
fun Activity.click(text: String) { views().filterIsInstance<Button>().first { it.text.startsWith(text) }.performClick(); idle() }
fun Activity.shows(text: String) = views().filterIsInstance<TextView>().any { it.text.contains(text) }
fun field(root: View, hint: String) = views(root).filterIsInstance<EditText>().first { it.hint == hint }
fun Activity.type(hint: String, text: String) = field(window.decorView, hint).setText(text)

/** Fills the latest dialog's fields (by hint) and presses its positive button. */
fun confirmDialog(vararg fields: Pair<String, String>) {
    val d = ShadowDialog.getLatestDialog() as AlertDialog
    fields.forEach { (hint, text) -> field(d.window!!.decorView, hint).setText(text) }
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
}

/** Serves fixed rows, newest first, for a provider the app reads (contacts, SMS). */
class Rows(private val cols: Array<String>, private vararg val rows: Array<Any?>) : ContentProvider() {
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(cols).apply { rows.forEach { addRow(it) } }
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    fun serve(authority: String) = ShadowContentResolver.registerProviderInternal(authority, this)
}

/** Fills first setup (PIN 123456, then pin2) and saves it. */
fun fillSetup(server: String, pin2: String = "123456") = launch(SetupActivity::class.java).apply {
    type("Phone owner name", "ann"); type("Easy Life user name", "bob")
    type("PIN (6 digits)", "123456"); type("PIN again", pin2); type("Answer", "Blue Sky")
    type("2nd phone number (owner's other phone)", "+91 98765 43210"); type("Server address", server)
    click("SAVE AND CONTINUE")
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()
fun waitFor(what: String, cond: () -> Boolean) {
    repeat(200) { idle(); if (cond()) return; Thread.sleep(50) }
    fail("timed out: $what")
}
fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity
fun Intent?.opens(c: Class<*>) = this?.component?.className == c.name

/** The server stand-in (stubs/server.py) on 127.0.0.1 and a free port; its log lines are kept. */
class ServerStandIn : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val proc = ProcessBuilder("python3", "stubs/server.py", "$port", "1800111222").redirectErrorStream(true).start()
    init {
        thread { proc.inputStream.bufferedReader().forEachLine { log += it } }
        repeat(100) { if (log.isNotEmpty()) return@repeat; Thread.sleep(50) }
    }
    /** A help-desk call: queues a message or command for a device. */
    fun desk(path: String, json: String) = (URL("$url/desk/$path").openConnection() as HttpURLConnection).run {
        doOutput = true; outputStream.use { it.write(json.toByteArray()) }; responseCode
    }
    override fun close() = proc.destroy()
}
