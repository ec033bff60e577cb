/*
 * Throttles and caches per-scope account sync work in one JSON document that is read and written
 * whole through the supplied callbacks. State sits in three groups (cooldown deadlines,
 * registration signatures and feed tags), keyed by 64-hex scopes such as key produces, with each
 * entry stamped with its write time. Every read-modify-write holds one companion lock, so
 * instances over the same store do not lose each other's updates.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context
import org.json.JSONObject
import java.security.MessageDigest
import ru.dalvitra.driverassistant.auth.AuthFailure

class AccountSyncPolicy(
    private val read: () -> String?,
    private val write: (String) -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Returns whole seconds, rounded up and capped at a day: 1500 ms left gives (1500 + 999) /
     * 1000 = 2, and a passed deadline gives 0.
     */
    fun remaining(scope: String): Long = synchronized(lock) {
        val cooldown = root().getJSONObject("cooldown").optJSONObject(scope) ?: return 0
        (cooldown.getLong("until") - clock()).coerceIn(0, DAY).plus(999) / 1000
    }

    fun defer(scope: String, seconds: Long) {
        synchronized(lock) {
            // Seconds are clamped to 60..86400, and the stored deadline only ever moves later.
            val until = clock() + seconds.coerceIn(60, 86_400) * 1000
            val past = root().getJSONObject("cooldown").optJSONObject(scope)?.getLong("until") ?: 0
            put("cooldown", scope, JSONObject().put("until", maxOf(past, until)))
        }
    }

    fun <T> request(scope: String, action: () -> T): T {
        val wait = remaining(scope)
        if (wait > 0) throw AuthFailure("rate_limited", wait)
        return try {
            action()
        } catch (error: Exception) {
            val failure = error as? AuthFailure
            // Non-AuthFailure errors and throttling failures start a cooldown; retryAfter 0 with
            // code unavailable still waits 60 seconds, since defer clamps 0 up.
            if (failure == null || failure.retryAfter > 0 || failure.code in listOf("unavailable", "rate_limited")) defer(scope, failure?.retryAfter ?: 60)
            throw error
        }
    }

    fun registrationDue(scope: String, signature: String): Boolean = synchronized(lock) {
        val saved = root().getJSONObject("registration").optJSONObject(scope)
        // Due when nothing is saved, the signature changed, or the record is a day old or stamped
        // in the future.
        saved == null || saved.getString("signature") != signature || clock() - saved.getLong("at") !in 0 until DAY
    }

    fun registered(scope: String, signature: String) = put("registration", scope, JSONObject().put("signature", signature))
    fun feedTag(scope: String): String? = synchronized(lock) {
        val saved = root().getJSONObject("feed").optJSONObject(scope)
        // A tag is reused only within an hour of saving; a future stamp also discards it.
        saved?.getString("tag")?.takeIf { clock() - saved.getLong("at") in 0 until 3_600_000L }
    }

    fun rememberFeed(scope: String, tag: String?) = synchronized(lock) {
        // A tag must be quoted and shaped as fleet- plus 64 hex digits; null forgets it.
        require(tag == null || Regex("\"fleet-[a-f0-9]{64}\"").matches(tag))
        if (tag == null) {
            root().also { it.getJSONObject("feed").remove(scope) }.let { write(it.toString()) }
        } else put("feed", scope, JSONObject().put("tag", tag))
    }

    private fun put(group: String, scope: String, value: JSONObject) = synchronized(lock) {
        require(Regex("[a-f0-9]{64}").matches(scope))
        val root = root()
        val entries = root.getJSONObject(group).put(scope, value.put("at", clock()))
        // Keep at most 16 entries per group, evicting the oldest other than the one just written.
        while (entries.length() > 16) entries.keys().asSequence().filter { it != scope }.minBy { entries.getJSONObject(it).getLong("at") }.also(entries::remove)
        write(root.toString())
    }

    private fun root(): JSONObject {
        // Missing state starts as version 1 with empty groups and is stored only on the next
        // write.
        val raw = read() ?: return JSONObject().put("version", 1).put("cooldown", JSONObject()).put("registration", JSONObject()).put("feed", JSONObject())
        // Oversized, wrong-version or group-missing state throws; only an absent feed group is
        // added.
        require(raw.length <= 32 * 1024)
        return JSONObject(raw).also {
            require(it.getInt("version") == 1)
            it.getJSONObject("cooldown")
            it.getJSONObject("registration")
            if (!it.has("feed")) it.put("feed", JSONObject())
        }
    }

    companion object {
        private val lock = Any()
        private const val DAY = 86_400_000L

        // Length-prefixes each part so different splits never hash alike.
        fun key(vararg parts: String): String = MessageDigest.getInstance("SHA-256")
            .digest(parts.joinToString("") { "${it.length}:$it" }.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

        fun forContext(context: Context): AccountSyncPolicy {
            val store = context.applicationContext.getSharedPreferences("account-sync-transport", Context.MODE_PRIVATE)
            return AccountSyncPolicy(
                read = { store.getString("state", null) },
                write = { check(store.edit().putString("state", it).commit()) },
            )
        }
    }
}
