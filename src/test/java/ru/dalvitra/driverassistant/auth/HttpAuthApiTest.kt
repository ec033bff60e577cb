package ru.dalvitra.driverassistant.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dalvitra.driverassistant.StandInServers
import ru.dalvitra.driverassistant.stubs.StandIns
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class HttpAuthApiTest {
    @get:Rule val servers = StandInServers()

    private val api = HttpAuthApi("https://api.service.example")

    @Test
    fun signsInWithTheSmsCodeAndTheSessionHolds() {
        val challenge = api.request("79990000002", UUID.randomUUID().toString())
        val session = api.verify("+79990000002", challenge.id, StandIns.signIn.code("79990000002")!!, UUID.randomUUID().toString())
        api.check(session.token)
        api.logout(session.token)
        assertEquals("unauthorized", assertThrows(AuthFailure::class.java) { api.check(session.token) }.code)
    }

    @Test
    fun serverErrorsReachTheCallerAsTheirCodes() {
        val challenge = api.request("79990000003", UUID.randomUUID().toString())
        val wrong = (StandIns.signIn.code("79990000003")!!.toInt() + 1) % 1_000_000
        val refused = assertThrows(AuthFailure::class.java) {
            api.verify("+79990000003", challenge.id, "%06d".format(wrong), UUID.randomUUID().toString())
        }
        assertEquals("invalid_code", refused.code)
        val limited = assertThrows(AuthFailure::class.java) { api.request("79990000003", UUID.randomUUID().toString()) }
        assertEquals("rate_limited", limited.code)
        assertEquals(true, limited.retryAfter in 1..60)
    }
}
