/*
 * Holds sync state as a required screen name plus defaulted numbers, flags, optional JSON objects
 * and an optional accounting policy, so callers can copy it changing only some fields.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONObject

data class SyncStatus(
    val screen: String,
    val savedAt: Long = 0,
    val shifts: Int = 0,
    val remote: JSONObject? = null,
    val retryAfter: Long = 60,
    val unsent: Boolean = true,
    val profile: JSONObject? = null,
    val profileChecked: Boolean = false,
    val accounting: AccountingPolicy? = null,
)
