/*
 * Converts a configured snapshot whose fleet orders and outside operations are all unassigned into
 * a version-10 unified snapshot bound to one fleet binding. prepare builds a day book from the
 * config and insurance schedule, runs it through the day activation encoder, rewrites its origin
 * and source period, then replays the old records under binding-derived ids. extend and
 * includeTime later act on the encoded JSON, pulling history back to the earliest booked event.
 */
package ru.dalvitra.driverassistant.product

import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

object UnifiedFleetHistory { const val PERIOD = "fleet-history"; const val ORIGIN = "fleet_history"
// Only a configured, untouched state whose orders and outside operations all came unassigned from the fleet can be converted.
fun eligible(state: ProductSnapshot): Boolean = state.config != null && state.unified == null && state.dayBook == null &&
    state.shifts.isEmpty() && state.categories.all { it.rules.isEmpty() } && state.orders.all { it.incoming.source == "yandex_fleet" &&
    it.shiftId == null && !it.manualAssignment } && state.outside.all { it.incoming.source == "yandex_fleet" && it.acceptedShiftId == null }
fun prepare(old: ProductSnapshot, binding: String, now: Long): UnifiedSnapshot {
// The binding must be 64 lowercase hex characters; d is today's date in the configured zone.
require(eligible(old)); require(Regex("[0-9a-f]{64}").matches(binding)); val c = requireNotNull(old.config); val d = OutsideOperations.today(now, c.zone)
val set = InsuranceLedger.setting(c, now); val base = DayTerms(d, c.rent, 0, set.amount, set.period, 0, c.insuranceIncludedInRent, c.maintenancePrice, c.maintenanceIntervalKm, c.maintenanceIncludedInRent)
// Future insurance changes are keyed by their local effective day, so two on one day keep the
// later entry, and each must fall after today.
val later = c.insuranceSchedule.filter { it.effectiveAt > now }.associateBy { OutsideOperations.today(it.effectiveAt, c.zone) }.toSortedMap().mapValues { (date, value) ->
    require(date > d); base.copy(from = date, insurance = value.amount, insurancePeriod = value.period)
}
val seed = ProductSnapshot(c, emptyList(), categories = old.categories, dayBook = DayBook(c.zone, listOf(base) + later.values))
// Version is forced to 10 because extend and includeTime act only on that version.
val decoded = UnifiedSnapshotCodec.decode(UnifiedActivation.dayV1(seed, now).toJson().put("version", 10).also { root -> val book = root.getJSONObject("dayBook")
val origin = book.getJSONObject("origin").put("kind", ORIGIN)
// single() fails unless exactly one source period exists.
origin.put("previousSnapshotVersion", JSONObject.NULL); book.rows("sourcePeriods").single().put("id", PERIOD).put("source", "api").put("bindingId", binding) }.toString())
// Outside operations reuse this map, so an orderId absent from old orders throws.
val mapped = old.orders.associate { it.incoming.id to FleetIdentity.local(binding, it.incoming.id) }
val orders = old.orders.map { it.incoming.copy(id = mapped.getValue(it.incoming.id), calculation = it.incoming.calculationFacts()) }
val outside = old.outside.map { it.incoming.copy(id = FleetIdentity.local(binding, it.incoming.id, it.incoming.orderId, it.incoming.kind), orderId = it.incoming.orderId?.let(mapped::getValue)) }
return UnifiedFinancialUpdates.receive(decoded, binding, orders, outside, now) }
fun extend(root: JSONObject) { if (root.number("version") != 10L) return; val book = root.getJSONObject("dayBook"); val period = book.rows("sourcePeriods").first(); val id = period.id("bindingId")
// In-progress orders and those without completedAt are skipped.
val completed = root.rows("orders").filter { it.optJSONObject("financialContext")?.id("bindingId") == id }
    .mapNotNull { it.getJSONObject("incoming").let { i -> i.optionalNumber("completedAt").takeUnless { i.string("status") == "in_progress" } } }
// Only operations not tied to an order count.
val outside = root.rows("outside").filter { it.optJSONObject("financialContext")?.id("bindingId") == id }
    .mapNotNull { it.getJSONObject("incoming").let { i -> i.optionalNumber("accruedAt")?.takeIf { i.isNull("orderId") } } }
(completed + outside).minOrNull()?.let { includeTime(root, it) } }
fun includeTime(root: JSONObject, at: Long) {
    require(root.number("version") == 10L); val book = root.getJSONObject("dayBook"); val period = book.rows("sourcePeriods").first()
    val zone = ZoneId.of(book.string("zone")); val day = Instant.ofEpochMilli(at).atZone(zone).toLocalDate(); val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
    // History only moves backward. For example, in UTC, at = 90,000,000 gives start 86,400,000,
    // which applies only if the period began later.
    if (start >= period.number("from")) return
    require(start >= 0)
    period.put("from", start); book.getJSONObject("origin").put("historyFrom", start); book.rows("terms").first().put("from", day.toString())
    // The revision rises only when the start actually moved.
    book.put("revision", book.number("revision") + 1)
}
}
