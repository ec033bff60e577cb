package ru.dalvitra.driverassistant.product

import java.time.LocalDate

import org.json.JSONException
import org.json.JSONObject

fun JSONObject.fields(names: String) {
    // The key set must match exactly, so a missing or extra key fails.
    require(keys().asSequence().toSet() == names.split(" ").toSet())
}

/**
 * The default maximum is 2^53 − 1, the largest integer a double holds exactly; fractional values
 * are rejected.
 */
fun JSONObject.number(key: String, minimum: Long = 0, maximum: Long = 9_007_199_254_740_991): Long {
    val value = get(key)
    require(value is Long || value is Int)
    val number = (value as Number).toLong()
    require(number in minimum..maximum)
    return number
}

fun JSONObject.optionalNumber(key: String, minimum: Long = 0, maximum: Long = 9_007_199_254_740_991): Long? =
    if (get(key) == JSONObject.NULL) null else number(key, minimum, maximum)

fun JSONObject.string(key: String): String {
    val value = get(key)
    check(value is String) { "Expected a string" }
    return value
}

fun JSONObject.id(key: String) = string(key).also {
    // Ids are non-blank, at most 200 chars, with no control characters.
    require(it.isNotBlank() && it.length <= 200 && it.all { char -> char.code >= 32 })
}

fun JSONObject.optionalId(key: String) =
    if (get(key) == JSONObject.NULL) null else id(key)

fun JSONObject.flag(key: String): Boolean {
    val value = get(key)
    check(value is Boolean) { "Expected a boolean" }
    return value
}

fun JSONObject.choice(key: String, options: String) = string(key).also {
    require(it in options.split(" "))
}

fun JSONObject.date(key: String): LocalDate {
    val text = string(key)
    require(text.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")))
    val date = LocalDate.parse(text)
    require(date.year in 1970..9999 && date.toString() == text)
    return date
}

fun JSONObject.rows(key: String): List<JSONObject> {
    val array = getJSONArray(key)
    require(array.length() <= 20_000)
    return List(array.length()) { array.getJSONObject(it) }
}

@Throws(JSONException::class)
fun JSONObject.ids(key: String): List<String> {
    val array = getJSONArray(key)
    require(array.length() <= 20_000)
    // Each element is wrapped so it passes the same id rules; repeats fail.
    return List(array.length()) { JSONObject().put("id", array.get(it)).id("id") }
        .also { require(it.distinct().size == it.size) }
}

fun unique(rows: List<JSONObject>, key: String = "id") {
    val ids = rows.map { it.id(key) }
    require(ids.distinct().size == ids.size)
}
