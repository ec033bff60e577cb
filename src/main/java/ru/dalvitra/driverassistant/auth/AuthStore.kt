package ru.dalvitra.driverassistant.auth

import android.content.Context
import java.util.UUID
import org.json.JSONObject

/**
 * The sign-in record (session, pending code request, revoke token, deletion mark) kept as one JSON
 * object. Writes are synchronous commits; a failed read or write throws.
 */
class AuthStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** An empty object when nothing is stored yet; stored text that is not JSON throws. */
    fun read(): JSONObject = JSONObject(preferences.getString(KEY_RECORD, null) ?: "{}")

    fun write(record: JSONObject) {
        check(preferences.edit().putString(KEY_RECORD, record.toString()).commit())
    }

    companion object {
        private const val PREFERENCES = "auth"
        private const val KEY_RECORD = "record"
        private const val KEY_INSTALLATION = "installation_id"

        /**
         * A random UUID made on first use and kept for the life of the install. It is returned only
         * after the commit succeeded, so the id never changes between calls.
         */
        @Synchronized
        fun installation(context: Context): String {
            val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            return preferences.getString(KEY_INSTALLATION, null) ?: UUID.randomUUID().toString().also {
                check(preferences.edit().putString(KEY_INSTALLATION, it).commit())
            }
        }
    }
}
