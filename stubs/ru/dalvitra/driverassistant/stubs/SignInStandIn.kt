/*
 * Stands in for the sign-in service of the app's backend (https://api.service.example, /auth/code, verify, session, logout, delete;
 * called by auth/HttpAuthApi.kt): issues a one-time code per challenge and writes it to the
 * stand-ins' log in place of the SMS, accepts only that code, and issues the session tokens that
 * the sync, fleet and park stand-ins check.
 */
package ru.dalvitra.driverassistant.stubs

import org.json.JSONObject
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SignInStandIn {
    /** [installation]: the installation_id the app sent at /auth/verify, null when it sent none. */
    class Session(val token: String, val userId: String, val phone: String, val expiresAt: Long, val installation: String?)
    private class Challenge(val id: String, val phone: String, val code: String, val expiresAt: Long, var tries: Int = 0)

    private val random = SecureRandom()
    private val users = ConcurrentHashMap<String, String>()
    private val deleted = ConcurrentHashMap.newKeySet<String>()
    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val resendAt = ConcurrentHashMap<String, Long>()
    private val sessions = ConcurrentHashMap<String, Session>()
    /** request_id -> the answer already given, so a retried request gets the same answer. */
    private val answered = ConcurrentHashMap<String, JSONObject>()
    private val codes = ConcurrentHashMap<String, String>()

    /** The last code sent to [phone] (digits only, as the app sends it): what the tester reads as the SMS. */
    fun code(phone: String): String? = codes[phone]

    /** The signed-in session a request carries, or an answer of 401 / account_deleted and null. */
    fun session(call: Call): Session? {
        val session = call.bearer?.let { sessions[it] }
        when {
            session == null || session.expiresAt <= nowSeconds() -> call.fail(401, "unauthorized")
            session.userId in deleted -> call.fail(410, "account_deleted")
            else -> return session
        }
        return null
    }

    fun handle(call: Call) {
        when ("${call.method} ${call.path}") {
            "POST /auth/code" -> code(call)
            "POST /auth/verify" -> verify(call)
            "GET /auth/session" -> session(call)?.let { call.reply(JSONObject().put("user_id", it.userId)) }
            "POST /auth/logout" -> session(call)?.let { sessions.remove(it.token); call.reply(JSONObject()) }
            "POST /auth/delete" -> delete(call)
            else -> call.fail(404, "not_found")
        }
    }

    private fun code(call: Call) {
        val phone = call.json.getString("phone")
        require(Regex("7[0-9]{10}").matches(phone))
        answered[call.json.getString("request_id")]?.let { return call.reply(it) }
        val now = nowSeconds()
        val wait = (resendAt[phone] ?: 0) - now
        if (wait > 0) return call.fail(429, "rate_limited", wait)
        val code = "%06d".format(random.nextInt(1_000_000))
        val challenge = Challenge(UUID.randomUUID().toString(), phone, code, now + 300)
        challenges[challenge.id] = challenge
        codes[phone] = code
        resendAt[phone] = now + 60
        StandIns.log("SMS to +$phone: код $code")
        val answer = JSONObject().put("challenge_id", challenge.id).put("expires_at", challenge.expiresAt)
            .put("resend_after", now + 60).put("delivery", "sent")
        answered[call.json.getString("request_id")] = answer
        call.reply(answer)
    }

    private fun verify(call: Call) {
        answered[call.json.getString("request_id")]?.let { return call.reply(it) }
        val challenge = challenges[call.json.getString("challenge_id")] ?: return call.fail(400, "expired_code")
        if (challenge.expiresAt <= nowSeconds() || challenge.tries >= 5) {
            challenges.remove(challenge.id)
            return call.fail(400, "expired_code")
        }
        if (call.json.getString("code") != challenge.code) {
            challenge.tries++
            return call.fail(400, "invalid_code")
        }
        challenges.remove(challenge.id)
        val userId = users.computeIfAbsent(challenge.phone) { UUID.randomUUID().toString() }
        val token = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val session = Session(token, userId, challenge.phone, nowSeconds() + 30 * 86_400, call.json.optString("installation_id").ifEmpty { null })
        sessions[token] = session
        val answer = JSONObject().put("session_token", token).put("user_id", userId).put("expires_at", session.expiresAt)
        answered[call.json.getString("request_id")] = answer
        call.reply(answer)
    }

    private fun delete(call: Call) {
        val session = session(call) ?: return
        require(call.json.getString("confirm") == "delete_account")
        deleted += session.userId
        users.remove(session.phone)
        StandIns.log("account ${session.userId} (+${session.phone}) deleted")
        call.reply(JSONObject().put("deleted", true))
    }
}
