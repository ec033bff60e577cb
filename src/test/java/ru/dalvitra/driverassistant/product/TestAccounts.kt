package ru.dalvitra.driverassistant.product

import android.app.Activity
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.json.JSONObject
import ru.dalvitra.driverassistant.ComposeProbe
import ru.dalvitra.driverassistant.auth.AuthSession
import ru.dalvitra.driverassistant.auth.AuthStore
import ru.dalvitra.driverassistant.auth.HttpAuthApi
import ru.dalvitra.driverassistant.stubs.StandIns
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID

/** The driver's settings the product tests start from. */
internal val testConfig = DriverConfig(
    odometer = 1000, rent = 200_000, insurance = 0, fuelPer100 = 800, fuelPrice = 6_000,
    electricityPer100 = 0, electricityPrice = 0, maintenancePrice = 0, maintenanceIntervalKm = 10_000,
    zone = "Europe/Moscow",
)

/** Signs in at the sign-in stand-in and stores the session as SmsAuthModel.verify does. */
internal fun signIn(context: Context, phone: String): AuthSession {
    val auth = HttpAuthApi("https://api.service.example")
    val challenge = auth.request(phone, UUID.randomUUID().toString())
    val session = auth.verify("+$phone", challenge.id, StandIns.signIn.code(phone)!!, UUID.randomUUID().toString())
    AuthStore(context).write(JSONObject().put("session", JSONObject().put("phone", session.phone)
        .put("user_id", session.userId).put("token", session.token).put("expires_at", session.expiresAt)))
    return session
}

/** The body of a snapshot upload (PUT /sync/v1/snapshot) as AccountSyncStore builds it. */
internal fun snapshotPut(base: Long, generation: Long, payload: String): JSONObject = JSONObject()
    .put("request_id", UUID.randomUUID().toString()).put("base_revision", base).put("generation", generation)
    .put("schema_version", 1).put("payload", payload)

/**
 * In История, steps back with [click] on "‹" to the month [shift] began in when История opens on a
 * later one (a run in a month's first hours), then scrolls the list to its top and [settle]s: under
 * Robolectric the picked month's rows are measured only then.
 */
internal fun historyMonthOf(activity: Activity, shift: Shift, click: (String) -> Unit, settle: () -> Unit) {
    if (YearMonth.from(OutsideOperations.today(shift.startedAt, shift.config.zone)) == YearMonth.now(ZoneId.of(shift.config.zone))) return
    click("‹")
    ComposeProbe.nodes(activity).single { it.config.getOrNull(SemanticsProperties.TestTag) == "history-list" }
        .config[SemanticsActions.ScrollToIndex].action!!.invoke(0)
    settle()
}
