/*
 * Turns a park-profile JSON into a ParkProfileUi for the screen, rejecting bad input through
 * require, which throws IllegalArgumentException. A standalone membership or a null profile
 * returns early. Otherwise each text field passes through decodeParkProfileText, the balance and
 * timestamp are formatted for Russian display, and a status is shown only for recent observations.
 * LocalParkProfile supplies Unknown until a real value is provided.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.staticCompositionLocalOf
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

internal val LocalParkProfile = staticCompositionLocalOf<ParkProfileUi> { ParkProfileUi.Unknown }

/**
 * The cached value wins when it is not null; otherwise this gives true if debugConnected is true,
 * else null.
 */
internal fun parkWorkMode(cached: Boolean?, debugConnected: Boolean): Boolean? =
    cached ?: debugConnected.takeIf { it }

internal fun decodeParkProfile(
    json: JSONObject,
    owner: String,
    now: Long = System.currentTimeMillis() / 1000,
): ParkProfileUi {
    // Both checks use plain equality on the raw values, so schema_version must parse as the
    // integer 1 and user_id must equal owner exactly.
    require(json.opt("schema_version") == 1 && json.opt("user_id") == owner)
    val membership = json.opt("membership")
    require(membership == "connected" || membership == "standalone")
    if (membership == "standalone") return ParkProfileUi.Standalone
    if (json.isNull("profile")) return ParkProfileUi.Connected()
    val profile = json.getJSONObject("profile")
    // A fractional value such as 100.5 fails the whole-number round-trip and becomes null, which
    // the next check rejects.
    val observedAt = (json.get("observed_at") as? Number)?.toDouble()
        ?.takeIf { it == it.toLong().toDouble() }
        ?.toLong()
    // This allows up to 60 seconds of clock skew into the future and rejects zero or negative
    // values.
    require(observedAt != null && observedAt in 1..now + 60)
    // With now=1000, observedAt=700 gives a difference of 300, so the profile is active; 699 is
    // not, and status stays null.
    val active = now - observedAt <= 300
    val balance = decodeParkProfileText(profile, "balance", maxLength = 20)
        ?.also { require(it.matches(Regex("-?[0-9]+(?:\\.[0-9]{1,4})?"))) }
        ?.let { raw -> NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU")).apply { minimumFractionDigits = 2; maximumFractionDigits = 4 }.format(BigDecimal(raw)) + " ₽" }
    val car = profile.takeIf { !it.isNull("car") }?.getJSONObject("car")
    val year = car?.takeIf { !it.isNull("year") }?.get("year")?.let {
        // Only a JSON integer passes this check; a string "2015" or a double is rejected.
        require(it is Int && it in 1900..2100)
        it.toString()
    }
    val workStatus = decodeParkProfileText(profile, "work_status")
    // A fired or not_working work_status overrides status, and an unrecognised status gives null.
    val status = if (active) when {
        workStatus == "fired" -> "Не работает в парке"
        workStatus == "not_working" -> "Не работает"
        else -> when (decodeParkProfileText(profile, "status")) {
            "free" -> "Свободен"
            "busy" -> "Занят"
            "in_order_free", "in_order_busy" -> "На заказе"
            "offline" -> "Не на линии"
            else -> null
        }
    } else null
    return ParkProfileUi.Connected(
        fullName = decodeParkProfileText(profile, "full_name", maxLength = 770),
        balance = balance,
        vehicle = car?.let {
            // When both brand and model are missing, the empty join becomes null.
            listOfNotNull(decodeParkProfileText(it, "brand"), decodeParkProfileText(it, "model"))
                .joinToString(" ").takeIf(String::isNotBlank)
        },
        vehicleDetails = car?.let {
            listOfNotNull(year, decodeParkProfileText(it, "color"), decodeParkProfileText(it, "number"))
                .joinToString(" · ").takeIf(String::isNotBlank)
        },
        status = status,
        updatedAt = Instant.ofEpochSecond(observedAt).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("dd.MM, HH:mm")),
    )
}

/**
 * A missing or JSON-null key gives null; otherwise the value must be a non-empty string of at most
 * maxLength characters, none below space.
 */
private fun decodeParkProfileText(json: JSONObject, key: String, maxLength: Int = 256): String? {
    if (json.isNull(key)) return null
    val value = json.get(key)
    require(value is String && value.length in 1..maxLength && value.all { it >= ' ' })
    return value
}
