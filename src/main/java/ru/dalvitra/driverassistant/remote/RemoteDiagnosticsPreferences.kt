/*
 * Keeps remote diagnostics state in a private SharedPreferences file: a lazily created install ID,
 * the enrolment's device ID and token, an enabled flag, the last update status and the set of
 * block keys already uploaded. The install ID and the enrolment are written with commit and
 * wrapped in check, so a failed write throws. The flag, the status and the uploaded keys are
 * written with asynchronous apply.
 */
package ru.dalvitra.driverassistant.remote

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class RemoteDiagnosticsPreferences(
    context: Context,
) : UploadedBlockRegistry {
    private val preferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    val installId: String
        get() =
            preferences.getString(KEY_INSTALL_ID, null) ?: UUID.randomUUID().toString().also {
                check(preferences.edit().putString(KEY_INSTALL_ID, it).commit())
            }

    val token: String?
        get() = preferences.getString(KEY_TOKEN, null)

    val deviceId: String?
        get() = preferences.getString(KEY_DEVICE_ID, null)

    val isEnrolled: Boolean
        get() = token != null && deviceId != null

    var enabled: Boolean
        get() = preferences.getBoolean(KEY_ENABLED, false)
        set(value) {
            preferences.edit().putBoolean(KEY_ENABLED, value).apply()
        }

    var updateStatus: RemoteUpdateStatus
        get() =
            RemoteUpdateStatus.fromWireValue(
                preferences.getString(KEY_UPDATE_STATUS, null),
            )
        set(value) {
            preferences.edit()
                .putString(KEY_UPDATE_STATUS, value.wireValue)
                .apply()
        }

    /**
     * Saving the enrolment also turns enabled on, in the same commit as the ID and token.
     */
    fun saveEnrollment(enrollment: RemoteEnrollment) {
        check(
            preferences.edit()
                .putString(KEY_DEVICE_ID, enrollment.deviceId)
                .putString(KEY_TOKEN, enrollment.token)
                .putBoolean(KEY_ENABLED, true)
                .commit(),
        )
    }

    override fun contains(key: String): Boolean =
        preferences.getStringSet(KEY_UPLOADED, emptySet())
            .orEmpty()
            .contains(key)

    /**
     * The stored set is copied into a new mutable set, because the instance returned by
     * getStringSet must not be modified. Adding a key that is already present leaves the set
     * unchanged.
     */
    override fun add(key: String) {
        preferences.edit()
            .putStringSet(
                KEY_UPLOADED,
                preferences.getStringSet(KEY_UPLOADED, emptySet())
                    .orEmpty()
                    .toMutableSet()
                    .apply { add(key) },
            )
            .apply()
    }

    private companion object {
        const val PREFERENCES = "remote_diagnostics"
        const val KEY_INSTALL_ID = "install_id"
        const val KEY_TOKEN = "token"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_ENABLED = "enabled"
        const val KEY_UPDATE_STATUS = "update_status"
        const val KEY_UPLOADED = "uploaded_blocks"
    }
}
