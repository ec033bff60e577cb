package ru.dalvitra.driverassistant.auth

import org.json.JSONException

/**
 * Only request and verify declare JSONException; logout, check and deleteAccount declare no checked
 * failure.
 */
interface AuthApi {
  @Throws(JSONException::class)
  fun request(phone: String, requestId: String): AuthChallenge
  @Throws(JSONException::class)
  fun verify(phone: String, challenge: String, code: String, requestId: String): AuthSession
  fun logout(token: String)
  fun check(token: String)
  fun deleteAccount(token: String)
}
