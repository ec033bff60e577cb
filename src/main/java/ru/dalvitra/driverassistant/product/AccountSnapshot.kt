/*
 * Converts a ProductSnapshot to and from one canonical JSON text, and checks a stored account
 * image before it is trusted. encode picks the lowest schema version that can hold the state,
 * clears route geometry, sorts every collection by id and serializes through canonical. decode
 * first bounds size, nesting and decimal formats, then rebuilds the state through the per-type
 * codecs and enforces the links between shifts, orders, bonuses and outside operations. It ends by
 * re-encoding the result and comparing it with the canonical form of the input, so anything encode
 * would not reproduce is rejected.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Schema-versioned account image. Version 2 adds calculation facts and
 * version 3 adds tax fields.
 */
object AccountSnapshot {
    /**
     * Byte limit, 8 MiB, measured on the UTF-8 bytes of the text by both encode and decode.
     */
    const val LIMIT = 8_388_608
    /**
     * Unsigned plain decimal with 1 to 13 integer digits and an optional 1 to 32 digit fraction:
     * "12.50" matches, while "-1", "1e3" and ".5" do not.
     */
    private val decimal = Regex("[0-9]{1,13}(\\.[0-9]{1,32})?")
    // Deepest nesting of arrays and objects a document may have.
    private const val MAX_JSON_DEPTH = 16

    /**
     * Rejects states that belong to other writers, derives the version, and builds the root from
     * sorted, route-free copies so that equal states always yield equal text.
     */
    fun encode(state: ProductSnapshot): String {
        require(state.unified == null) { "Use the version 8 snapshot writer" }
        require(state.legacyFinance == null) {
            "A financial projection is not a stored snapshot"
        }
        // This writer has no field for the minute of a recurring cost.
        require(state.categories.all { category ->
            category.rules.all { it.minute == 0 }
        }) { "Timed recurring costs require version 11" }
        // A snapshot without config cannot be written and fails here.
        val config = requireNotNull(state.config)
        // The lowest schema version that can hold the state.
        val version = when {
            state.dayBook != null -> 7
            state.outside.any { it.incoming.isUnlinkedLedger() || it.accepted?.isUnlinkedLedger() == true } -> 6
            state.outside.any { it.incoming.isCommissionRefund() || it.accepted?.isCommissionRefund() == true } -> 5
            state.shifts.any { shift -> shift.bonuses.any { it.isCommissionRefund() } } -> 5
            state.outside.any { it.incoming.source == "yandex_fleet" || it.accepted?.source == "yandex_fleet" } -> 4
            state.shifts.any { shift -> shift.bonuses.any { it.source == "yandex_fleet" } } -> 4
            // The first matching branch wins, so a state with a global tax status and calculation
            // facts is written as version 3.
            config.taxStatus != null -> 3
            state.shifts.any { it.config.taxStatus != null } -> 3
            state.orders.any { entry ->
                entry.incoming.calculationFacts() != null ||
                    entry.accepted?.calculationFacts() != null
            } -> 2
            else -> 1
        }
        val root = JSONObject()
            .put("version", version)
            .put("config", JSONObject(ProductCodec.encodeConfig(config)))
            .put("shifts", JSONArray(state.shifts.sortedBy { it.id }.map {
                // Trip routes are emptied, so shifts read back from a snapshot carry no trip
                // geometry.
                JSONObject(ProductCodec.encodeShift(it.copy(
                    trips = it.trips.map { trip -> trip.copy(route = emptyList()) }
                )))
            }))
            .put("orders", JSONArray(state.orders.sortedBy { it.incoming.id }.map {
                JSONObject()
                    .put(
                        "incoming",
                        // Route geometry is not stored; calculation facts are.
                        JSONObject(
                            OrderCodec.encode(
                                it.incoming.copy(
                                    route = emptyList(),
                                    calculation = it.incoming.calculationFacts()
                                )
                            )
                        )
                    )
                    .put(
                        "accepted",
                        it.accepted?.let { accepted ->
                            JSONObject(
                                OrderCodec.encode(
                                    accepted.copy(
                                        route = emptyList(),
                                        calculation = accepted.calculationFacts()
                                    )
                                )
                            )
                        } ?: JSONObject.NULL
                    )
                    .put("shiftId", it.shiftId ?: JSONObject.NULL)
                    .put("energyPrices", it.energyPrices?.encode() ?: JSONObject.NULL)
                    .put("manualAssignment", it.manualAssignment)
            }))
            .put("categories", JSONArray(state.categories.sortedBy { it.id }.map {
                JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("hidden", it.hidden)
                    .put("rules", JSONArray(RecurringCosts.encode(it.rules)))
            }))
            .put("outside", JSONArray(state.outside.sortedBy { it.incoming.id }.map {
                JSONObject(OutsideOperations.encode(it))
            }))
        // The day book is checked against the whole state before it is written.
        if (state.dayBook != null) {
            DayAccounting.validate(state)
            root.put("dayBook", DayBookCodec.encode(state.dayBook))
        }
        // The size check runs on the final canonical text, so the limit covers exactly what decode
        // will receive.
        val encoded = canonical(root)
        if (encoded.toByteArray().size > LIMIT) throw IllegalArgumentException("История превышает размер синхронизации")
        return encoded
    }

    /**
     * Checks run in order of cost: raw size, bracket depth, parse, decimal formats, structural
     * decode, cross-references, and finally the round trip.
     */
    fun decode(text: String): ProductSnapshot {
        require(text.toByteArray().size <= LIMIT)
        // Depth is checked on the raw text so that deeply nested input is refused before org.json
        // builds the tree.
        checkDepth(text)
        val root = JSONObject(text)
        // Decimal fields are checked on the raw tree, before any codec turns them into values.
        checkDecimals(root)
        val version = root.getInt("version")
        require(version in 1..7)
        // Ids must be non-blank, at most 200 characters and unique: ["a", "a"] fails.
        fun ids(values: List<String>) {
            require(values.all { it.isNotBlank() && it.length <= 200 } && values.distinct().size == values.size)
        }
        // Caps every top-level array at 20,000 entries; a non-object element makes getJSONObject
        // throw.
        fun objects(array: JSONArray): List<JSONObject> {
            require(array.length() <= 20_000)
            return (0 until array.length()).map { array.getJSONObject(it) }
        }
        val state = ProductSnapshot(
            config = ProductCodec.decodeConfig(root.getJSONObject("config").toString()),
            shifts = objects(root.getJSONArray("shifts")).map { ProductCodec.decodeShift(it.toString()) },
            orders = objects(root.getJSONArray("orders")).map {
                OrderEntry(
                    OrderCodec.decode(it.getJSONObject("incoming").toString()),
                    if (it.isNull("accepted")) null else OrderCodec.decode(it.getJSONObject("accepted").toString()),
                    if (it.isNull("shiftId")) null else it.getString("shiftId"),
                    if (it.isNull("energyPrices")) null else EnergyPrices.decode(it.getString("energyPrices")),
                    it.getBoolean("manualAssignment")
                )
            },
            categories = objects(root.getJSONArray("categories")).map {
                ExpenseCategory(
                    it.getString("id"),
                    it.getString("name"),
                    it.getBoolean("hidden"),
                    RecurringCosts.decode(it.getJSONArray("rules").toString())
                )
            },
            outside = objects(root.getJSONArray("outside")).map {
                OutsideOperations.decode(it.toString())
            },
            dayBook = if (root.has("dayBook")) {
                DayBookCodec.decode(root.getJSONObject("dayBook"))
            } else null
        )
        // Tax fields are accepted only from version 3 on.
        require(version >= 3 || (
            state.config?.taxStatus == null &&
            state.shifts.all { it.config.taxStatus == null }
        ))
        ids(state.shifts.map { it.id })
        ids(state.orders.map { it.incoming.id })
        ids(state.categories.map { it.id })
        ids(state.outside.map { it.incoming.id })
        // Each category is validated against the full list, so rules that span categories are
        // checked too.
        state.categories.forEach { ExpenseCategories.validate(state.categories, it) }
        // At most one shift may still be open.
        require(state.shifts.count { it.endedAt == null } <= 1)
        val shiftIds = state.shifts.map { it.id }.toSet()
        // Orders may only point at existing shifts, and an accepted copy must keep the incoming
        // id.
        require(state.orders.all {
            (it.shiftId == null || it.shiftId in shiftIds) &&
                (it.accepted == null || it.accepted.id == it.incoming.id)
        })
        // No two shifts may share a last order id.
        ids(state.shifts.mapNotNull { it.lastOrderId })
        // A shift's last order must be a single Yandex order that belongs to
        // the shift or was assigned manually.
        state.shifts.forEach { shift ->
            shift.lastOrderId?.let { id ->
                val entry = requireNotNull(state.orders.singleOrNull { it.incoming.id == id })
                require(entry.incoming.source == "yandex_fleet" &&
                    (entry.shiftId == shift.id || entry.manualAssignment))
            }
        }
        // Every acceptance link must name a known shift and the same operation.
        require(state.outside.all { operation ->
            (operation.acceptedShiftId == null || operation.acceptedShiftId in shiftIds) &&
                (operation.accepted == null || operation.accepted.id == operation.incoming.id)
        })
        // For each Yandex bonus, exactly one outside operation must have the same id, an accepted
        // copy equal to the bonus and acceptance into this shift, and the bonus's order must also
        // belong to this shift.
        state.shifts.forEach { shift ->
            shift.bonuses.filter { it.source == "yandex_fleet" }.forEach { bonus ->
                val operation = state.outside.singleOrNull { it.incoming.id == bonus.id }
                // A Yandex bonus must match its accepted operation and an order of the same shift.
                require(operation != null && operation.accepted == bonus && operation.acceptedShiftId == shift.id &&
                    state.orders.singleOrNull { it.incoming.id == bonus.orderId }?.shiftId == shift.id)
            }
        }
        // The reverse direction: each Yandex operation accepted into a shift must appear as that
        // shift's bonus with equal content.
        state.outside.filter { it.incoming.source == "yandex_fleet" && it.acceptedShiftId != null }.forEach { operation ->
            val shift = state.shifts.single { it.id == operation.acceptedShiftId }
            require(shift.bonuses.singleOrNull { it.id == operation.incoming.id } == operation.accepted)
        }
        // Reject documents that this codec would not write back byte for byte.
        require(encode(state) == canonical(root)) { "Неподдерживаемые данные аккаунта" }
        return state
    }

    /** Reject only unambiguous JSON nesting before org.json's structural walk. */
    internal fun checkDepth(text: String) {
        // Counts bracket depth outside string literals only, so "{\"a\":\"[[\"}" reaches depth 1.
        var depth = 0
        var inString = false
        var escaped = false
        for (character in text) {
            if (inString) {
                when {
                    escaped -> escaped = false
                    // A backslash escapes the next character, so \" inside a string does not end
                    // it.
                    character == '\\' -> escaped = true
                    character == '"' -> inString = false
                }
            } else when (character) {
                '"' -> inString = true
                '[', '{' -> {
                    depth += 1
                    require(depth <= MAX_JSON_DEPTH)
                }
                ']', '}' -> depth -= 1
            }
        }
    }

    /**
     * Walks the whole tree recursively; the three cost fields must be null or strings matching
     * decimal, and the two energy-price fields must be null or strings of at most 5,000
     * characters.
     */
    private fun checkDecimals(value: Any?) {
        when (value) {
            is JSONArray -> for (index in 0 until value.length()) checkDecimals(value[index])
            is JSONObject -> for (key in value.keys()) {
                val item = value[key]
                require(item == JSONObject.NULL ||
                    key !in setOf("maintenanceCostSnapshot", "insuranceExact", "maintenanceCovered") ||
                    (item is String && decimal.matches(item)))
                // Energy prices are stored as a nested JSON string with strict decimal fields.
                require(item == JSONObject.NULL ||
                    key !in setOf("energyPrices", "closingEnergyPrices") ||
                    (item is String && item.length <= 5_000)
                )
                // The nested text is depth-checked and parsed, and both fuel and electricity must
                // be decimal strings; a missing key makes get throw.
                if (item != JSONObject.NULL && key in setOf("energyPrices", "closingEnergyPrices")) {
                    checkDepth(item as String)
                    val nested = JSONObject(item)
                    require(listOf("fuel", "electricity").all { nested.get(it) is String && decimal.matches(nested.getString(it)) })
                }
                // The walk continues into every value, and strings and scalars end it through the
                // else branch.
                checkDecimals(item)
            }
            else -> Unit
        }
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters.
     */
    fun digest(text: String): String = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Keys are sorted and no whitespace is written, so two equal trees print identically whatever
     * their key order; both encode and the round-trip check in decode rely on this.
     */
    private fun canonical(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key ->
            JSONObject.quote(key) + ":" + canonical(value[key])
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value[it]) }
        is String -> JSONObject.quote(value)
        is Boolean -> value.toString()
        is Number -> value.toString().also {
            // For NaN, it == it is false, and infinity exceeds Double.MAX_VALUE, so only finite
            // numbers pass.
            val finite = Math.abs(value.toDouble()).let { it == it && it <= Double.MAX_VALUE }
            require(finite)
        }
        else -> error("Unknown JSON type")
    }
}
