/*
 * Persists the app's settings and secrets in one private SharedPreferences file. Each property
 * reads its key on every get and writes it asynchronously with apply() on every set. Lists such as
 * slots, face vectors and the push inbox are stored as JSON strings, so each read parses the whole
 * list and each change rewrites it. The PIN and hint answer are kept as SHA-256 hex of a
 * per-install salt joined to the value, and a server-issued passcode is checked against a stored
 * hash until its expiry.
 */
package com.soldetor.easylife

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom

class Store(ctx: Context) {
    private val p = ctx.getSharedPreferences("easylife", Context.MODE_PRIVATE)

    var setupDone: Boolean
        get() = p.getBoolean("setup", false); set(v) = p.edit().putBoolean("setup", v).apply()
    /**
     * The setter uppercases, so assigning "ana" reads back as "ANA".
     */
    var ownerName: String
        get() = p.getString("owner", "")!!; set(v) = p.edit().putString("owner", v.uppercase()).apply()
    var userName: String
        get() = p.getString("user", "")!!; set(v) = p.edit().putString("user", v.uppercase()).apply()
    var ownPhone: String
        get() = p.getString("ownPhone", "")!!; set(v) = p.edit().putString("ownPhone", v).apply()
    var secondPhone: String
        get() = p.getString("second", "")!!; set(v) = p.edit().putString("second", v).apply()
    var hintQuestion: String
        get() = p.getString("hintQ", "")!!; set(v) = p.edit().putString("hintQ", v).apply()

    var serverUrl: String
        get() = p.getString("server", DEFAULT_SERVER)!!
        set(v) = p.edit().putString("server", v.trimEnd('/')).apply()
    var deviceId: String
        get() = p.getString("devId", "")!!; set(v) = p.edit().putString("devId", v).apply()
    var token: String
        get() = p.getString("token", "")!!; set(v) = p.edit().putString("token", v).apply()
    var helpline: String
        get() = p.getString("helpline", "")!!; set(v) = p.edit().putString("helpline", v).apply()
    var lastSeenServer: Long
        get() = p.getLong("lastSrv", 0); set(v) = p.edit().putLong("lastSrv", v).apply()
    var openTicket: String
        get() = p.getString("ticket", "")!!; set(v) = p.edit().putString("ticket", v).apply()
    var easyOn: Boolean
        get() = p.getBoolean("easyOn", false); set(v) = p.edit().putBoolean("easyOn", v).apply()
    var onReason: String
        get() = p.getString("onReason", "")!!; set(v) = p.edit().putString("onReason", v).apply()
    var skippedSlotKey: String
        get() = p.getString("skipSlot", "")!!; set(v) = p.edit().putString("skipSlot", v).apply()
    var facePauseUntil: Long
        get() = p.getLong("facePause", 0); set(v) = p.edit().putLong("facePause", v).apply()
    var facePauseMinutes: Int
        get() = p.getInt("facePauseMin", 30); set(v) = p.edit().putInt("facePauseMin", v).apply()

    // Face lock
    var faceEnabled: Boolean
        get() = p.getBoolean("faceOn", false); set(v) = p.edit().putBoolean("faceOn", v).apply()
    var faceStrict: Int
        get() = p.getInt("faceStrict", 72); set(v) = p.edit().putInt("faceStrict", v).apply()
    var wrongTries: Int
        get() = p.getInt("wrong", 0); set(v) = p.edit().putInt("wrong", v).apply()
    var lockUntil: Long
        get() = p.getLong("lockUntil", 0); set(v) = p.edit().putLong("lockUntil", v).apply()

    // Package names of allowed apps
    var allowedApps: Set<String>
        get() = p.getStringSet("apps", emptySet())!!; set(v) = p.edit().putStringSet("apps", v).apply()

    /**
     * Every read builds a fresh list. Changing the returned list stores nothing, so callers must
     * assign a new list back.
     */
    var slots: List<Slot>
        get() = JSONArray(p.getString("slots", "[]")).let { a -> (0 until a.length()).map { Slot.fromJson(a.getJSONObject(it)) } }
        set(v) { p.edit().putString("slots", JSONArray(v.map { it.toJson() }).toString()).apply() }

    /**
     * Each vector is written as a JSON array of doubles and narrowed back to Float on read.
     */
    var faces: List<FloatArray>
        get() = JSONArray(p.getString("faces", "[]")).let { a ->
            (0 until a.length()).map { val ja = a.getJSONArray(it); FloatArray(ja.length()) { i -> ja.getDouble(i).toFloat() } }
        }
        set(v) { p.edit().putString("faces", JSONArray(v.map { e -> JSONArray(e.map { it.toDouble() }) }).toString()).apply() }

    // ---- Push message inbox (keeps the last 200) ----
    var messages: List<PushMsg>
        get() = JSONArray(p.getString("msgs", "[]")).let { a ->
            (0 until a.length()).map { val o = a.getJSONObject(it)
                // Every stored object must have the keys id, t, b, tm and r. A missing key makes
                // the getter throw a JSONException.
                PushMsg(o.getLong("id"), o.getString("t"), o.getString("b"), o.getLong("tm"), o.getBoolean("r")) } }
        set(v) { p.edit().putString("msgs", JSONArray(v.takeLast(200).map {
            // takeLast keeps the newest entries by list order, so writing 201 messages drops the
            // first one.
            JSONObject().put("id", it.id).put("t", it.title).put("b", it.body).put("tm", it.time).put("r", it.read) }).toString()).apply() }
    /**
     * A message whose id is already stored is ignored, so repeated pushes are not added twice.
     * Returns whether it was added.
     */
    fun addMessage(m: PushMsg): Boolean { val list = messages.toMutableList(); if (list.none { it.id == m.id }) { list.add(m); messages = list; return true }; return false }
    fun unreadPush(): Int = messages.count { !it.read }
    /**
     * Rewrites the whole inbox with read set to true on every message.
     */
    fun markAllPushRead() { messages = messages.map { it.copy(read = true) } }

    // ---- PIN and hint answer, stored as salted hashes ----
    private val salt: String get() = p.getString("salt", null) ?: run {
        // The salt is created on first use from 16 random bytes, giving 32 hex characters. It is
        // saved so that later hashes use the same salt.
        val s = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        p.edit().putString("salt", s).apply(); s }
    /**
     * Hashes the salt, a colon and the value. Changing the salt would make every stored PIN and
     * hint hash fail to match.
     */
    private fun h(v: String) = sha256(salt + ":" + v)
    fun setPin(pin: String) = p.edit().putString("pin", h(pin)).apply()
    /**
     * Returns false when no PIN is stored, because null never equals a hash string.
     */
    fun checkPin(pin: String): Boolean = p.getString("pin", null) == h(pin)
    fun hasPin(): Boolean = p.contains("pin")
    fun setHintAnswer(a: String) = p.edit().putString("hintA", h(normal(a))).apply()
    /**
     * The answer is normalized both when set and when checked, so "  Blue   Sky " matches "blue
     * sky".
     */
    fun checkHint(a: String): Boolean = p.getString("hintA", null) == h(normal(a))
    private fun normal(a: String) = a.trim().lowercase().replace(Regex("\\s+"), " ")

    // Passcode stored only as a hash of "deviceId:code", valid until its expiry time.
    fun setPasscode(hash: String, expiry: Long) = p.edit().putString("pcHash", hash).putLong("pcExp", expiry).apply()
    fun checkPasscode(code: String): Boolean {
        val stored = p.getString("pcHash", null) ?: return false
        // A missing expiry reads as 0, so the time check fails and the method returns false.
        if (System.currentTimeMillis() > p.getLong("pcExp", 0)) return false      // passcode expired
        // Only the entered code is trimmed, not deviceId. The comparison ignores case, so an
        // upper-case hex hash still matches this lower-case digest.
        return stored.equals(sha256(deviceId + ":" + code.trim()), ignoreCase = true)
    }
    fun clearPasscode() = p.edit().remove("pcHash").remove("pcExp").apply()

    companion object {
        const val DEFAULT_SERVER = "https://server.example"
        // Hashes the UTF-8 bytes of the string and returns 64 lower-case hex characters, two for
        // each digest byte.
        fun sha256(s: String): String {
            val d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            return d.joinToString("") { "%02x".format(it) }
        }
    }
}
