/*
 * Merges fleet orders and outside operations into a unified snapshot, and saves manual daily
 * income into its day book. `receive` checks its inputs, then indexes the stored rows by fact id.
 * It merges each supplied fact by revision and checks refund groups against their orders. It then
 * re-links operations to their orders and writes the rows back, after which history, legacy
 * ownership and both review passes run in that fixed order. `saveManual` edits one day-book record
 * under optimistic revision and review-id checks. Both methods work on JSON trees and return a
 * freshly decoded snapshot, so an invalid result fails there.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

internal object UnifiedFinancialUpdates {
    fun receive(
        value: UnifiedSnapshot,
        bindingId: String,
        orders: List<IncomingOrder>,
        operations: List<OutsideOperation>,
        now: Long,
        ownership: List<JSONObject> = emptyList(),
    ): UnifiedSnapshot {
        // `now` must fit below 2^53, the range where every integer is still exact as a JSON
        // double; 9007199254740992 itself is rejected.
        require(now in 0..<(1L shl 53))
        val before = UnifiedSnapshotCodec.decode(value.json).toJson()
        val root = value.toJson()
        // The binding must already be a member of the snapshot, because every new row is stamped
        // with it.
        require(bindingId in UnifiedMembership.bindings(root))
        orders.forEach {
            // Only fleet orders without a route or details are accepted here; any other order
            // fails the whole call before anything is merged.
            require(it.source == "yandex_fleet" && it.route.isEmpty() && it.details == null)
        }
        operations.forEach {
            // `deliveredAt` must be present and not later than `now`; a missing value fails
            // through `requireNotNull`.
            require(it.source == "yandex_fleet" && requireNotNull(it.deliveredAt) <= now)
        }
        // Maps keyed by incoming id keep insertion order, so stored rows stay in place and new ids
        // are appended in the order they are merged.
        val acceptedOrders = root.rows("orders").associateBy { it.getJSONObject("incoming").id("id") }.toMutableMap()
        val acceptedOutside = root.rows("outside").associateBy { it.getJSONObject("incoming").id("id") }.toMutableMap()
        // Each new row gets its own context holding this binding and no tax selection.
        fun context(): JSONObject = JSONObject().put("version", 1).put("bindingId", bindingId).put("taxSelection", JSONObject.NULL)
        // Resolves one incoming order against the stored row with the same id; a missing revision
        // counts as 1.
        fun mergeOrder(incoming: JSONObject) {
            val id = incoming.id("id")
            val revision = incoming.number("revision", 1L)
            // A stored fact may only be updated through the binding that owns it.
            acceptedOrders[id]?.let { current ->
                require(current.getJSONObject("financialContext").id("bindingId") == bindingId)
                val old = current.getJSONObject("incoming")
                when {
                    // An older revision is silently dropped; for example, stored revision 3 and
                    // incoming revision 2 leave the row untouched.
                    revision < old.number("revision") -> return
                    revision == old.number("revision") -> {
                        // A legacy row that is now hydrated may replace the stored fact at the same revision.
                        val current = before.optJSONObject("legacyArchive")?.rows("ownership")?.any { old -> old.string("kind") == "order" && old.id("localId") == id && !old.flag("hydrated") && ownership.any { it.string("kind") == "order" && it.id("localId") == id && it.flag("hydrated") } } ?: false
                        if (!current) {
                            // An equal revision with different content fails the whole call,
                            // unless the legacy ownership check above allowed a replacement.
                            require(StorageJson.same(old, incoming))
                            return
                        }
                    }
                }
                current.put("incoming", incoming)
                // The accepted copy follows the new fact only if the row had already been
                // accepted; an unaccepted row keeps null.
                if (!current.isNull("accepted")) current.put("accepted", incoming)
            } ?: run {
                acceptedOrders[id] = JSONObject().put("incoming", incoming).put("accepted", JSONObject.NULL)
                    .put("financialContext", context()).put("shiftId", JSONObject.NULL).put("energyPrices", JSONObject.NULL).put("manualAssignment", false)
            }
        }
        // Follows the same revision rules as `mergeOrder`, matching ownership rows of kind
        // "operation". New operations carry `acceptedShiftId` instead of the order-only fields.
        fun mergeOutside(incoming: JSONObject) {
            val id = incoming.id("id")
            val revision = incoming.number("revision", 1L)
            acceptedOutside[id]?.let { current ->
                require(current.getJSONObject("financialContext").id("bindingId") == bindingId)
                val old = current.getJSONObject("incoming")
                when {
                    revision < old.number("revision") -> return
                    revision == old.number("revision") -> {
                        // A legacy row that is now hydrated may replace the stored fact at the same revision.
                        val current = before.optJSONObject("legacyArchive")?.rows("ownership")?.any { old -> old.string("kind") == "operation" && old.id("localId") == id && !old.flag("hydrated") && ownership.any { it.string("kind") == "operation" && it.id("localId") == id && it.flag("hydrated") } } ?: false
                        if (!current) {
                            require(StorageJson.same(old, incoming))
                            return
                        }
                    }
                }
                current.put("incoming", incoming)
                if (!current.isNull("accepted")) current.put("accepted", incoming)
            } ?: run {
                acceptedOutside[id] = JSONObject().put("incoming", incoming).put("accepted", JSONObject.NULL)
                    .put("financialContext", context()).put("acceptedShiftId", JSONObject.NULL)
            }
        }
        // Sorting by id and then revision applies several revisions of one id in ascending order
        // within one batch, so the highest one ends up stored.
        orders.sortedWith(compareBy({ it.id }, { it.revision })).forEach { mergeOrder(JSONObject(OrderCodec.encode(it))) }
        // The operation is wrapped as an entry for encoding, and only its incoming part is merged.
        operations.sortedWith(compareBy({ it.id }, { it.revision })).forEach { mergeOutside(JSONObject(OutsideOperations.encode(OutsideEntry(it))).getJSONObject("incoming")) }
        // Runs on the merged maps before contexts are re-linked, so it sees each operation's own
        // binding.
        checkCommissionGroups(before, acceptedOrders, acceptedOutside, orders, operations)
        // A fleet operation linked to a known order must share that order's binding and then takes
        // over the order's financial context.
        for (operation in acceptedOutside.values.filter { it.getJSONObject("incoming").string("source") == "yandex_fleet" }) {
            val incoming = operation.getJSONObject("incoming")
            val order = incoming.optionalId("orderId")?.let(acceptedOrders::get)
            if (order != null) {
                require(order.getJSONObject("financialContext").id("bindingId") == operation.getJSONObject("financialContext").id("bindingId"))
                operation.put("financialContext", order.getJSONObject("financialContext"))
            } else if (incoming.isNull("orderId")) {
                operation.getJSONObject("financialContext").put("taxSelection", JSONObject.NULL)
            }
            // The accepted shift survives only when it equals the linked order's shift; otherwise
            // it is cleared.
            if (order == null || operation.optionalId("acceptedShiftId") != order.optionalId("shiftId")) {
                operation.put("acceptedShiftId", JSONObject.NULL)
            }
        }
        root.put("orders", JSONArray(acceptedOrders.values.toList()))
            .put("outside", JSONArray(acceptedOutside.values.toList()))
        // History and legacy registration see the merged rows before the review passes compare
        // them against `before`.
        UnifiedFleetHistory.extend(root)
        UnifiedLegacy.register(root, ownership)
        addSourceReviews(before, root, now)
        UnifiedLegacyReviews.receive(before, root, now)
        return UnifiedSnapshotCodec.decode(root.toString())
    }

    fun saveManual(
        value: UnifiedSnapshot,
        day: LocalDate,
        income: Long?,
        expectedRevision: Long?,
        expectedReviewIds: Set<String>,
        now: Long,
        confirmed: Boolean = true,
    ): UnifiedSnapshot {
        require(now in 0..<(1L shl 53))
        // A null income clears the day. A non-null one must lie between 0 and 100,000,000
        // inclusive.
        require(income == null || income in 0..100_000_000)
        val before = UnifiedSnapshotCodec.decode(value.json).toJson()
        val periods = UnifiedPeriods(before.getJSONObject("dayBook"))
        // `coverage` holds the day's manual portions; it is empty when no manual period touches
        // the day.
        val coverage = periods.portions(day, "manual")
        require(day <= periods.date(now))
        require(day >= periods.date(before.getJSONObject("dayBook").getJSONObject("origin").number("historyFrom")))
        val root = before.getJSONObject("dayBook")
        val records = root.rows("records").toMutableList()
        val existing = records.singleOrNull { it.date("day") == day }
        // A day without manual coverage can still be edited if it already holds an income, which
        // lets a stale income be cleared.
        require(coverage.isNotEmpty() || existing?.optionalNumber("income") != null)
        // Optimistic check: a null `expectedRevision` means the caller expects no record yet for
        // this day.
        require(existing?.number("revision") == expectedRevision)
        // The caller must have seen exactly the current set of review ids, resolved ones included.
        require((existing?.rows("reviews")?.map { it.id("id") }?.toSet() ?: emptySet()) == expectedReviewIds)
        // For example, with the day 10 March, a shift started on 9 March with no `endedAt` blocks
        // confirmation, while one started on 11 March does not.
        if (income != null && confirmed) {
            // A confirmed income is not accepted while a shift started on or before that day is still open.
            require(before.rows("shifts").all { !it.isNull("endedAt") || periods.date(it.number("startedAt")) > day })
        }
        val record = existing ?: newRecord(day, coverage).also(records::add)
        // A new record starts at revision 1; an existing one advances by one.
        val nextRevision = if (existing == null) 1L else record.number("revision") + 1L
        // A record is confirmed only when there is an income and the caller confirms it.
        record.put("income", income ?: JSONObject.NULL).put("confirmed", income != null && confirmed)
            .put("revision", nextRevision).put("coverage", JSONArray(coverage))
        // Open reviews are resolved by a confirmed income, or by a confirmation on a day that has
        // lost all manual coverage.
        if (confirmed && (income != null || coverage.isEmpty())) {
            record.rows("reviews").filter { it.isNull("resolvedAt") }.forEach {
                it.put("resolvedAt", now).put("resolvedRecordRevision", nextRevision)
            }
        }
        // ISO day strings sort chronologically. The day book revision rises on every save.
        root.put("records", JSONArray(records.sortedBy { it.string("day") }))
            .put("revision", root.number("revision") + 1L)
        // `root` is the day book inside `before`, so returning `before` carries the edited
        // records.
        return UnifiedSnapshotCodec.decode(before.toString())
    }

    /**
     * Adds a review to a manual day when a newer fleet revision moves a fact's completion into a
     * period of a different source.
     */
    private fun addSourceReviews(before: JSONObject, after: JSONObject, now: Long) {
        val book = after.getJSONObject("dayBook")
        val periods = UnifiedPeriods(book)
        val records = book.rows("records").associateBy { it.date("day") }.toMutableMap()
        val oldOrders = before.rows("orders").associateBy { it.getJSONObject("incoming").id("id") }.mapValues { it.value.getJSONObject("incoming") }
        val newOrders = after.rows("orders").associateBy { it.getJSONObject("incoming").id("id") }.mapValues { it.value.getJSONObject("incoming") }
        var changed = false

        // Completion time of a fact: its own for orders, the linked order's or the accrual time for operations.
        fun end(row: JSONObject, order: Boolean, orders: Map<String, JSONObject>): Long? = if (order) {
            // An order still in progress has no completion time, so it is skipped.
            row.optionalNumber("completedAt").takeIf { row.string("status") != "in_progress" }
        } else {
            val orderId = row.optionalId("orderId")
            if (orderId == null) {
                row.optionalNumber("accruedAt")
            } else {
                // Linked operations take the completion time from the order map of the same
                // snapshot side, old or new.
                orders[orderId]?.let { linked -> linked.optionalNumber("completedAt").takeIf { linked.string("status") != "in_progress" } }
            }
        }

        for ((collection, source, order) in listOf(Triple("orders", "order", true), Triple("outside", "operation", false))) {
            val oldRows = before.rows(collection).associate { it.getJSONObject("incoming").id("id") to it.getJSONObject("incoming") }
            for (row in after.rows(collection)) {
                val incoming = row.getJSONObject("incoming")
                // Facts that are new in this call have no earlier completion to compare, so they
                // are skipped.
                val oldRow = oldRows[incoming.id("id")] ?: continue
                if (incoming.string("source") != "yandex_fleet" || incoming.number("revision") <= oldRow.number("revision")) continue
                val oldEnd = end(oldRow, order, oldOrders) ?: continue
                val newEnd = end(incoming, order, newOrders) ?: continue
                val oldSlot = periods.at(oldEnd) ?: continue
                val newSlot = periods.at(newEnd) ?: continue
                // Only source changes matter. Since one side then differs from the other, at most
                // one of the two days below can be manual, and none may be.
                if (oldSlot.source == newSlot.source) continue
                val basis = JSONObject().put("fact", JSONObject().put("kind", source).put("id", incoming.id("id")).put("revision", incoming.number("revision")))
                    .put("oldCompletedAt", oldEnd).put("newCompletedAt", newEnd).put("oldPeriodId", oldSlot.id).put("newPeriodId", newSlot.id)
                val days = buildSet {
                    if (oldSlot.source == "manual") add(periods.date(oldEnd))
                    if (newSlot.source == "manual") add(periods.date(newEnd))
                }
                for (day in days) {
                    // The id is derived from the day, the reason and the basis, so a repeated
                    // receive finds the existing review and adds nothing.
                    val id = UnifiedRecordCodec.reviewId(day.toString(), "completion_source_changed", basis)
                    val current = records[day]
                    // A day without a record gets a new one at revision 1, which is not bumped
                    // further.
                    val record = current ?: newRecord(day, periods.portions(day, "manual")).also { records[day] = it }
                    if (record.rows("reviews").any { it.id("id") == id }) continue
                    record.getJSONArray("reviews").put(JSONObject().put("id", id).put("reason", "completion_source_changed")
                        .put("basis", basis).put("createdAt", now).put("resolvedAt", JSONObject.NULL).put("resolvedRecordRevision", JSONObject.NULL))
                    // A new review always unconfirms the day, even one that was confirmed before.
                    record.put("confirmed", false)
                    if (current != null) record.put("revision", record.number("revision") + 1L)
                    changed = true
                }
            }
        }
        // Records are rewritten and the book revision raised only when some review was added.
        if (changed) book.put("records", JSONArray(records.values.sortedBy { it.string("day") }))
            .put("revision", book.number("revision") + 1L)
    }

    /**
     * Builds an empty, unconfirmed record at revision 1 with no income, no rent override and no
     * reviews.
     */
    internal fun newRecord(day: LocalDate, coverage: List<JSONObject>): JSONObject =
        JSONObject().put("day", day.toString()).put("revision", 1).put("income", JSONObject.NULL)
            .put("confirmed", false).put("rentOverride", JSONObject.NULL).put("rentChecked", false)
            .put("coverage", JSONArray(coverage)).put("reviews", JSONArray())

    /**
     * Checks refund operations against the order they belong to. A new or changed refund must
     * arrive in this batch together with its order, and both must match what was merged.
     */
    private fun checkCommissionGroups(
        before: JSONObject,
        afterOrders: Map<String, JSONObject>,
        afterOutside: Map<String, JSONObject>,
        suppliedOrders: List<IncomingOrder>,
        suppliedOutside: List<OutsideOperation>,
    ) {
        val beforeOrders = before.rows("orders").associate { it.getJSONObject("incoming").id("id") to it.getJSONObject("incoming") }
        val beforeOutside = before.rows("outside").associate { it.getJSONObject("incoming").id("id") to it.getJSONObject("incoming") }
        afterOutside.values.forEach { operation ->
            val incoming = operation.getJSONObject("incoming")
            // Only service and park refunds take part; all other kinds are skipped.
            if (incoming.string("kind") !in listOf("service_refund", "park_refund")) return@forEach
            val orderId = incoming.id("orderId")
            // Despite its name, `oldOrder` is the order after merging.
            val oldOrder = afterOrders[orderId]?.getJSONObject("incoming")
            val oldOperation = beforeOutside[incoming.id("id")]
            if (oldOperation == null || !StorageJson.same(oldOperation, incoming)) {
                require(
                    oldOrder != null && suppliedOrders.any { it.id == orderId && StorageJson.same(JSONObject(OrderCodec.encode(it)), oldOrder) } &&
                        suppliedOutside.any { it.id == incoming.id("id") && StorageJson.same(JSONObject(OutsideOperations.encode(OutsideEntry(it))).getJSONObject("incoming"), incoming) },
                )
            }
            // A service refund pairs with the order's aggregator amount, and a park refund with
            // its park amount.
            val field = if (incoming.string("kind") == "service_refund") "aggregator" else "park"
            // An active refund requires its order to be present with that amount exactly 0.
            require(!incoming.flag("active") || (oldOrder != null && oldOrder.optionalNumber(field) == 0L))
            val oldOrderBefore = beforeOrders[orderId]
            // If the paired amount changed on an order whose refund was already stored, both must
            // be supplied in this batch, and the refund's revision must have increased.
            require(
                oldOrder == null || oldOrderBefore == null || oldOperation == null ||
                    oldOrderBefore.optionalNumber(field) == oldOrder.optionalNumber(field) ||
                    (
                        suppliedOrders.any { it.id == orderId && StorageJson.same(JSONObject(OrderCodec.encode(it)), oldOrder) } &&
                            suppliedOutside.any { it.id == incoming.id("id") && StorageJson.same(JSONObject(OutsideOperations.encode(OutsideEntry(it))).getJSONObject("incoming"), incoming) } &&
                            incoming.number("revision") > oldOperation.number("revision")
                    ),
            )
        }
    }
}
