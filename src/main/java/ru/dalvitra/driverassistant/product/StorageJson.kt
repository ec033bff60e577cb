/*
 * Reads and writes stored product JSON under strict rules. parse accepts only an object within a
 * size limit, through a hand-written reader that rejects duplicate keys, deep nesting, large
 * arrays and non-integer numbers. checkDecimals then makes sure that certain keys, including
 * nested energy price snapshots, hold exact decimal strings. canonical writes sorted-key text for
 * stable output, and same compares trees by structure. The top-level extensions read typed fields
 * from a parsed JSONObject and throw on a wrong type or an out-of-range value.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal object StorageJson {
    // Предел длины продуктового JSON: и в символах, и в байтах UTF-8.
    const val LIMIT = 8 * 1024 * 1024

    // Largest integer that an IEEE double holds exactly.
    const val MAX_INTEGER = (1L shl 53) - 1
    /**
     * One to 13 integer digits plus an optional fraction of 1–32 digits; "12.50" matches, while
     * "-1", ".5" and "1e3" do not.
     */
    private val decimal = Regex("[0-9]{1,13}(\\.[0-9]{1,32})?")

    /**
     * Walks the whole tree. The three cost-snapshot keys must be null or decimal strings, and the
     * energy price keys must hold a JSON object string with exactly fuel and electricity as
     * decimals.
     */
    fun checkDecimals(value: Any?) {
        when (value) {
            is JSONObject -> {
                value.keys().forEach { key ->
                    val item = value.get(key)
                    require(
                        item == JSONObject.NULL || key !in listOf(
                            "maintenanceCostSnapshot", "insuranceExact", "maintenanceCovered"
                        ) || (item is String && decimal.matches(item))
                    )
                    // Снимки цен энергии — вложенный JSON строкой; цены
                    // топлива и электричества в нём — точные десятичные строки.
                    if (item != JSONObject.NULL && key in listOf("energyPrices", "closingEnergyPrices")) {
                        require(item is String && item.length <= 5000)
                        // The nested text goes through the same strict parse, including its
                        // limits.
                        val prices = StorageJson.parse(item)
                        prices.fields("fuel electricity")
                        listOf("fuel", "electricity").forEach {
                            require(decimal.matches(prices.string(it)))
                        }
                    }
                    checkDecimals(item)
                }
            }
            is JSONArray -> repeat(value.length()) { checkDecimals(value.get(it)) }
            else -> {}
        }
    }

    // Свой строгий ридер вместо JSONTokener: не больше 16 уровней вложенности
    // и 20000 элементов массива, повторяющиеся ключи запрещены.
    fun parse(text: String): JSONObject {
        // Checks both the character count and the UTF-8 byte count, since multi-byte characters
        // can push the bytes over the limit.
        require(text.length <= LIMIT && text.toByteArray().size <= LIMIT)
        // A top-level array or scalar is rejected with IllegalStateException.
        return (Reader(text).read() as? JSONObject) ?: error("Expected an object")
    }

    /**
     * All methods share index and move it past what they consume.
     */
    private class Reader(val text: String) {
        var index = 0

        fun read(): Any? {
            val result = value(0)
            space()
            // Only whitespace may follow the top-level value.
            require(index == text.length)
            return result
        }

        fun space() {
            while (index < text.length && text[index] in " \r\n\t") index += 1
        }

        /**
         * Skips whitespace, then consumes the character only if it matches.
         */
        fun take(value: Char): Boolean {
            space()
            return if (index < text.length && text[index] == value) {
                index += 1
                true
            } else false
        }

        fun value(depth: Int): Any? {
            space()
            require(index < text.length)
            return when (text[index]) {
                '{' -> {
                    // The outermost container has depth 0, so at most 16 levels are allowed.
                    require(depth < 16)
                    index += 1
                    JSONObject().also { result ->
                        if (!take('}')) {
                            do {
                                space()
                                // Keys must be quoted strings.
                                require(index < text.length && text[index] == '"')
                                val key = string()
                                // A key seen before in the same object is rejected.
                                require(!result.has(key) && take(':'))
                                // A literal null is stored as JSONObject.NULL, because putting a
                                // Kotlin null would remove the key in org.json.
                                result.put(key, value(depth + 1))
                            } while (take(','))
                            require(take('}'))
                        }
                    }
                }
                '[' -> {
                    require(depth < 16)
                    index += 1
                    JSONArray().also { result ->
                        if (!take(']')) {
                            do {
                                // Checked before each element, so an array holds at most 20000
                                // elements.
                                require(result.length() < 20000)
                                result.put(value(depth + 1))
                            } while (take(','))
                            require(take(']'))
                        }
                    }
                }
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", JSONObject.NULL)
                else -> {
                    // Only integer tokens without leading zeros within the
                    // safe-integer range are accepted; floats and exponents are not.
                    val start = index
                    // Consumes every number-like character, so "1.5", "1e3", "+1" and "01" are
                    // read whole and then fail the pattern; a trailing comma leaves an empty token
                    // that also fails.
                    while (index < text.length && text[index] in "-+0123456789.eE") index += 1
                    val token = text.substring(start, index)
                    require(token.matches(Regex("-?(0|[1-9][0-9]*)")))
                    // Allowed range is ±(2^53−1).
                    requireNotNull(token.toLongOrNull()).also { require(-MAX_INTEGER <= it && it <= MAX_INTEGER) }
                }
            }
        }

        fun literal(name: String, result: Any): Any {
            // Partial words such as "tru" fail here.
            require(text.startsWith(name, index))
            index += name.length
            return result
        }

        /**
         * Scans the raw text up to the closing quote while checking escapes, then lets JSONTokener
         * decode the quoted substring.
         */
        fun string(): String {
            val start = index
            index += 1
            while (index < text.length) {
                val code = text[index].code
                index += 1
                // Raw control characters below 0x20 are rejected inside strings.
                require(code >= 0x20)
                when (code) {
                    0x22 -> return JSONTokener(text.substring(start, index)).nextValue() as String
                    0x5c -> {
                        require(index < text.length)
                        when (text[index]) {
                            '"', '\\', '/', 'b', 'f', 'n', 'r', 't' -> index += 1
                            'u' -> {
                                // Room is needed for 'u' and four hex digits.
                                require(index + 5 <= text.length)
                                index += 1
                                repeat(4) {
                                    require(text[index] in "0123456789abcdefABCDEF")
                                    index += 1
                                }
                            }
                            else -> error("Invalid escape")
                        }
                    }
                }
            }
            error("Unterminated string")
        }
    }

    /**
     * Keys are sorted and no whitespace is written, so {"b":1,"a":2} becomes {"a":2,"b":1}; values
     * of other types, such as doubles, throw.
     */
    fun canonical(value: Any?): String = buildString { appendJson(value) }

    // Структурное сравнение: объекты — по набору ключей и значениям,
    // массивы — поэлементно.
    fun same(one: Any?, other: Any?): Boolean = when {
        // Key sets must match; the energy fields are reparsed so that differences in formatting or
        // key order are ignored, and parse throws if they are not valid object text.
        one is JSONObject && other is JSONObject -> {
            one.keys().asSequence().toSet() == other.keys().asSequence().toSet() &&
                one.keys().asSequence().all { key ->
                    val first = one.get(key)
                    val second = other.get(key)
                    // Энергетические поля хранятся JSON-строками и
                    // сравниваются в разобранном виде.
                    if (key in listOf("energy", "energyPrices", "closingEnergyPrices") &&
                        first is String && second is String
                    ) same(parse(first), parse(second)) else same(first, second)
                }
        }
        one is JSONArray && other is JSONArray ->
            one.length() == other.length() && (0 until one.length()).all { same(one.get(it), other.get(it)) }
        // Int и Long с одним значением равны: сравнивается текст числа.
        one is Int || one is Long ->
            (other is Int || other is Long) && one.toString() == other.toString()
        else -> one == other
    }

    private fun StringBuilder.appendJson(value: Any?) {
        when (value) {
            // A Kotlin null and JSONObject.NULL both write null.
            null, JSONObject.NULL -> append("null")
            is JSONObject -> {
                append('{')
                value.keys().asSequence().toList().sorted().forEachIndexed { index, key ->
                    if (index > 0) append(',')
                    append(JSONObject.quote(key)).append(':')
                    appendJson(value.get(key))
                }
                append('}')
            }
            is JSONArray -> {
                append('[')
                repeat(value.length()) { index ->
                    if (index > 0) append(',')
                    appendJson(value.get(index))
                }
                append(']')
            }
            is String -> append(JSONObject.quote(value))
            is Boolean, is Int, is Long -> append(value.toString())
            else -> error("Invalid JSON value")
        }
    }
}

fun JSONObject.fields(names: String) {
    // The key set must equal the space-separated names exactly, with no extra keys.
    require(keys().asSequence().toSet() == names.split(" ").toSet())
}

/**
 * Accepts only Int or Long values; strings and doubles fail. A missing key throws JSONException
 * from get. The default upper bound is 2^53−1.
 */
fun JSONObject.number(key: String, minimum: Long = 0, maximum: Long = 9_007_199_254_740_991): Long {
    val value = get(key)
    require(value is Long || value is Int)
    val number = (value as Number).toLong()
    require(number in minimum..maximum)
    return number
}

/**
 * The key must still be present; only an explicit JSON null gives null.
 */
fun JSONObject.optionalNumber(key: String, minimum: Long = 0, maximum: Long = 9_007_199_254_740_991): Long? =
    if (get(key) == JSONObject.NULL) null else number(key, minimum, maximum)

fun JSONObject.string(key: String): String {
    val value = get(key)
    // Uses check, so a wrong type throws IllegalStateException rather than
    // IllegalArgumentException.
    check(value is String) { "Expected a string" }
    return value
}

fun JSONObject.id(key: String) = string(key).also {
    // Non-blank, at most 200 characters, and no control characters below code 32.
    require(it.isNotBlank() && it.length <= 200 && it.all { char -> char.code >= 32 })
}

fun JSONObject.optionalId(key: String) =
    if (get(key) == JSONObject.NULL) null else id(key)

fun JSONObject.flag(key: String): Boolean {
    val value = get(key)
    check(value is Boolean) { "Expected a boolean" }
    return value
}

/**
 * Options are space-separated, and the value must equal one of them.
 */
fun JSONObject.choice(key: String, options: String) = string(key).also {
    require(it in options.split(" "))
}

fun JSONObject.date(key: String): LocalDate {
    val text = string(key)
    // Accepts only the form YYYY-MM-DD; LocalDate.parse rejects impossible dates such as
    // 2023-02-30.
    require(text.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")))
    val date = LocalDate.parse(text)
    // The round trip makes sure the text is already in canonical form, with the year in 1970–9999.
    require(date.year in 1970..9999 && date.toString() == text)
    return date
}

fun JSONObject.rows(key: String): List<JSONObject> {
    val array = getJSONArray(key)
    require(array.length() <= 20_000)
    // Any element that is not an object throws JSONException.
    return List(array.length()) { array.getJSONObject(it) }
}

@Throws(JSONException::class)
fun JSONObject.ids(key: String): List<String> {
    val array = getJSONArray(key)
    require(array.length() <= 20_000)
    // Each element is wrapped in a temporary object so that the id rules apply; duplicates are
    // rejected.
    return List(array.length()) { JSONObject().put("id", array.get(it)).id("id") }
        .also { require(it.distinct().size == it.size) }
}

/**
 * Every row must hold a valid id under key, and no id may repeat.
 */
fun unique(rows: List<JSONObject>, key: String = "id") {
    val ids = rows.map { it.id(key) }
    require(ids.distinct().size == ids.size)
}
