/*
 * Declares the calls the sync service client must provide: state, snapshot, claim and put have no
 * default. start and pushDevice throw IllegalStateException unless overridden, and fleet and
 * parkProfile return null. By default fleetPageResult wraps fleetPage and ignores the tag, and
 * fleetPage accepts only the first page (after 0, no sequence) and returns the unpaged fleet
 * result.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONException
import org.json.JSONObject

interface AccountSyncApi {
  fun state(token: String): JSONObject
  fun snapshot(token: String): JSONObject
  @Throws(JSONException::class)
  fun claim(token: String, request: JSONObject): JSONObject
  @Throws(JSONException::class)
  fun put(token: String, request: JSONObject): JSONObject
  @Throws(JSONException::class)
  fun start(token: String, request: JSONObject): JSONObject = throw IllegalStateException("Explicit accounting start unavailable")
  fun pushDevice(token: String, request: JSONObject): Unit = throw IllegalStateException("Push registration unavailable")
  fun feedScope(scope: String): String = scope
  fun fleet(token: String): JSONObject? = null
  fun parkProfile(token: String): JSONObject? = null
  fun fleetPageResult(token: String, after: Long, sequence: Long?, tag: String?): FleetPageResult = FleetPageResult(fleetPage(token, after, sequence))
  fun fleetPage(token: String, after: Long, sequence: Long?): JSONObject? {
    require(after == 0L && sequence == null)
    return fleet(token)
  }
}
