/*
 * Caches per-order display data from fleet import pages in SQLite and merges it back into product
 * snapshots. receive checks each page's binding and builds a payload with an address-only route
 * and a checked commission breakdown. It stores the payload under an owner, id and revision rule
 * and trims the table by size. attach keeps only rows that match each order's current revision and
 * overlays their details. Both paths delete other owners' rows, so only one owner's data is cached
 * at a time.
 */
package ru.dalvitra.driverassistant.product

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import org.json.JSONException
import org.json.JSONObject

/**
 * The file name is the given name plus .display, and the table holds one row per owner and order
 * id.
 */
class FleetDisplayCache(context: Context, name: String) : SQLiteOpenHelper(context, "$name.display", null, 1) {
    override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE display (owner TEXT NOT NULL, id TEXT NOT NULL, revision INTEGER NOT NULL, expires INTEGER NOT NULL, payload TEXT NOT NULL, PRIMARY KEY(owner,id))")
    /**
     * Only schema version 1 exists, so an upgrade throws instead of migrating.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = error("Unsupported display cache")

    /**
     * A binding mismatch, a bad date, a bad commission breakdown or an overflowing expiry throws
     * and rolls back every change, including the initial purge.
     */
    @Throws(JSONException::class)
    fun receive(pages: List<JSONObject>, owner: String, binding: String, now: Long) {
        writableDatabase.apply {
            beginTransaction()
            try {
                delete("display", "owner<>? OR expires<=?", arrayOf(owner, now.toString()))
                pages.forEach { page ->
                    require(UnifiedFleetImport.binding(page, owner) == binding)
                    page.rows("records").filter { it.string("kind") == "order" }.forEach { wire ->
                        val id = UnifiedFleetImport.orderId(binding, wire.id("id"))
                        // ended_at wins over created_at, an empty or literal null string counts as
                        // absent, and a record with neither is skipped.
                        val active = listOf("ended_at", "created_at").firstNotNullOfOrNull { field ->
                            wire.optString(field).takeIf { it.isNotEmpty() && it != "null" }?.let { OffsetDateTime.parse(it) }?.toInstant()?.toEpochMilli()
                        } ?: return@forEach
                        // Entries are kept for 90 days after the order ended (or was created)
                        val expires = Math.addExact(active, 90 * 86_400_000L)
                        if (expires <= now) { delete("display", "owner=? AND id=?", arrayOf(owner, id)); return@forEach }
                        // Commission check: aggregator_commission 12.345 becomes 1234.5, which
                        // rounds to 1235, and components 10.00 and 2.35 decode to 1000 and 235, so
                        // the breakdown is kept. A missing aggregator commission never matches.
                        val payload = JSONObject()
                        // Route points are stored by address only
                        wire.optJSONObject("details")?.let(OrderDetails::decode)?.let { details ->
                            payload.put("details", details.copy(route = details.route.map { OrderPoint(it.address, null, null) }, track = emptyList()).encode())
                        }
                        // Commission breakdown is kept only when it adds up to the aggregator commission
                        wire.optJSONObject("service_commission_details")?.let { breakdown -> breakdown.decodeCommissionDetails().takeIf { parts -> wire.optString("aggregator_commission").toBigDecimalOrNull()?.movePointRight(2)?.setScale(0, RoundingMode.HALF_UP) == (parts.values.fold(BigDecimal.ZERO, BigDecimal::add).max(BigDecimal.ZERO).setScale(0, RoundingMode.HALF_UP)) }?.let { payload.put("commissions", breakdown) } }
                        val revision = wire.number("revision", 1L)
                        // A missing row counts as revision -1, so an equal or higher revision
                        // replaces the stored row and a lower one is ignored.
                        val stored = rawQuery("SELECT revision FROM display WHERE owner=? AND id=?", arrayOf(owner, id)).use { stored -> if (stored.moveToFirst()) stored.getLong(0) else -1L }
                        if (revision >= stored) insertWithOnConflict("display", null, ContentValues().apply { put("owner", owner); put("id", id); put("revision", revision); put("expires", expires); put("payload", payload.toString()) }, SQLiteDatabase.CONFLICT_REPLACE)
                    }
                }
                // Drop the oldest entries once the payloads exceed 2 MiB in total
                val bytes = rawQuery("SELECT rowid,length(CAST(payload AS BLOB)) FROM display ORDER BY expires DESC,rowid DESC", null).use {
                    var total = 0L
                    val remove = mutableListOf<String>()
                    // Rows are summed from the latest expiry down, and the row that passes 2 MiB
                    // is removed along with every row after it; e.g. 1.5, 0.4 and 0.3 MiB drop the
                    // third.
                    while (it.moveToNext()) { total += it.getLong(1); if (total > 2 * 1024 * 1024) remove.add(it.getLong(0).toString()) }
                    remove
                }
                bytes.forEach { delete("display", "rowid=?", arrayOf(it)) }
                setTransactionSuccessful()
            } finally { endTransaction() }
        }
    }

    /**
     * Empties the table for all owners, and let {} discards the deleted row count.
     */
    fun clear() = writableDatabase.delete("display", null, null).let {}
    /**
     * A null owner returns state unchanged; otherwise fleetDisplay is rebuilt only from the rows
     * that survive the purge and the checks below.
     */
    fun attach(state: ProductSnapshot, owner: String?, now: Long): ProductSnapshot {
        if (owner == null) return state
        writableDatabase.delete("display", "owner<>? OR expires<=?", arrayOf(owner, now.toString()))
        val revisions = state.orders.associate { it.incoming.id to it.incoming.revision }
        val displays = readableDatabase.rawQuery("SELECT id,revision,payload FROM display WHERE owner=?", arrayOf(owner)).use { cursor ->
            buildMap<String, FleetDisplay> {
                while (cursor.moveToNext()) {
                    val id = cursor.getString(0)
                    val revision = cursor.getLong(1)
                    // Ids missing from the snapshot give null here, so their rows are skipped as
                    // well.
                    if (revisions[id] != revision) continue
                    // A payload that fails to parse or validate drops only that row.
                    runCatching {
                        val payload = JSONObject(cursor.getString(2))
                        payload.optJSONObject("details")?.let(OrderDetails::decode) to payload.optJSONObject("commissions")?.let(JSONObject::decodeCommissionDetails)
                    }.getOrNull()?.let { (details, commissions) -> put(id, FleetDisplay(revision, details, commissions)) }
                }
            }
        }
        val orders = state.orders.map { order ->
            displays[order.incoming.id]?.details?.let { details -> order.copy(incoming = order.incoming.copy(route = details.route.map(OrderPoint::address), details = details)) } ?: order
        }
        return state.copy(orders = orders, fleetDisplay = displays)
    }

}

/**
 * Validates a version 1 RUB breakdown with exact keys and 1 to 128 components, and returns each
 * category's amount multiplied by 100; any violation throws.
 */
internal fun JSONObject.decodeCommissionDetails(): Map<String, BigDecimal> {
    val value = this
    require(value.keys().asSequence().toSet() == setOf("version", "currency", "components"))
    require(value.get("version") == 1 && value.getString("currency") == "RUB")
    val values = value.getJSONArray("components")
    require(values.length() in 1..128)
    return buildMap {
        repeat(values.length()) { index ->
            val item = values.getJSONObject(index)
            require(item.keys().asSequence().toSet() == setOf("category_id", "amount"))
            val category = item.getString("category_id")
            // Category ids are limited in charset and length and must not repeat.
            require(category.matches(Regex("[a-zA-Z0-9_:-]{1,100}")) && !containsKey(category))
            // Amounts must be JSON strings with up to 7 integer and 4 fraction digits; e.g. "12.5"
            // is stored as 1250.
            val amount = item.get("amount") as? String
                ?: throw IllegalArgumentException("Failed requirement.")
            require(amount.matches(Regex("-?[0-9]{1,7}(\\.[0-9]{1,4})?"))
            )
            val value = BigDecimal(amount)
            require(value.abs() <= BigDecimal(1_000_000))
            put(category, value.movePointRight(2))
        }
    }
}
