package ru.dalvitra.driverassistant.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun keepsTheRecordAndTheInstallationId() {
        assertEquals("{}", AuthStore(context).read().toString())
        val record = JSONObject()
            .put("session", JSONObject().put("phone", "+79161234567").put("user_id", "u").put("token", "t").put("expires_at", 99L))
            .put("deletion", "pending")
        AuthStore(context).write(record)
        assertEquals(record.toString(), AuthStore(context).read().toString())

        val installation = AuthStore.installation(context)
        UUID.fromString(installation)
        assertEquals(installation, AuthStore.installation(context))
    }
}
