package com.soldetor.easylife

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The link to the Easy Life server: JSON posted to Store.serverUrl + "/api/...", carrying the
 * device ID and token once registered. Every call blocks, so callers run it off the main thread.
 */
class Api(private val ctx: Context) {
    private val st = Store(ctx)

    class Ticket(val no: String, val sentTo: String)

    /** Posts one request and returns the answer; throws with a short message on any failure. */
    private fun call(path: String, body: JSONObject = JSONObject()): JSONObject {
        body.put("deviceId", st.deviceId).put("token", st.token)
        val c = URL(st.serverUrl + "/api/" + path).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000; c.readTimeout = 15_000
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = c.responseCode
            val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            st.lastSeenServer = System.currentTimeMillis()
            val o = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (code >= 400) throw IOException(o.optString("error", "server error $code"))
            return o
        } finally { c.disconnect() }
    }

    private fun profile() = JSONObject().put("owner", st.ownerName).put("user", st.userName)
        .put("ownPhone", st.ownPhone).put("secondPhone", st.secondPhone)

    private fun savePasscode(o: JSONObject) {
        val hash = o.optString("passcodeHash")
        if (hash.isNotEmpty()) st.setPasscode(hash, o.getLong("passcodeExpiry"))
    }

    fun register() {
        val o = call("register", profile())
        st.deviceId = o.getString("deviceId"); st.token = o.getString("token")
        st.helpline = o.optString("helpline", st.helpline)
    }

    fun updateProfile() { call("profile", profile().put("mode", Mode.reason(st))) }

    /** Fetches what the server holds for this phone: helpline, an ON/OFF command, pass code, messages. */
    fun poll() {
        val o = call("poll")
        st.helpline = o.optString("helpline", st.helpline)
        when (o.optString("command")) {
            "ON" -> { Mode.activate(st, "SERVER"); Notify.updateGuard(ctx, true) }
            "OFF" -> { Mode.deactivate(st); Notify.updateGuard(ctx, false) }
        }
        savePasscode(o)
        val msgs = o.optJSONArray("messages") ?: JSONArray()
        for (i in 0 until msgs.length()) {
            val m = msgs.getJSONObject(i)
            val msg = PushMsg(m.getLong("id"), m.optString("title"), m.optString("body"), m.optLong("time", System.currentTimeMillis()), false)
            if (st.addMessage(msg)) Notify.message(ctx, msg.title.ifEmpty { "Message from school" }, msg.body)
        }
    }

    fun sos(msg: String) { call("sos", JSONObject().put("message", msg)) }

    /** Never throws: callers run it in a bare thread. */
    fun report(event: String) { try { call("report", JSONObject().put("event", event)) } catch (_: Exception) {} }

    fun ticket(purpose: String): Ticket {
        val o = call("ticket", JSONObject().put("purpose", purpose))
        st.openTicket = o.getString("no")
        savePasscode(o)
        return Ticket(o.getString("no"), o.optString("sentTo"))
    }

    /** True when the server takes the code; false for a wrong code and on any failure. */
    fun verifyPasscode(code: String): Boolean =
        try { call("verify", JSONObject().put("code", code)).optBoolean("ok") } catch (_: Exception) { false }
}
