/*
 * Builds the product-facing views of a UnifiedSnapshot: the ProductSnapshot of config, shifts,
 * orders, expense categories and outside operations, the list of day earnings, and checks on one
 * day's manual record. readSnapshot decodes the checked JSON root; when an explicit start exists,
 * it first keeps only the orders and outside rows that an "api" period with a matching binding
 * accounts for. snapshot starts from value.reads.snapshot and, when asked, merges legacy finance
 * rows into it. Outside operations linked to a patent or tax-excluded order lose their tax
 * amounts, and operationTaxExcluded answers that same question for a single operation.
 */
package ru.dalvitra.driverassistant.product

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

internal object UnifiedPresentation {
    /**
     * Drafts replace those on the read snapshot. Legacy rows are merged only when includeLegacy is
     * set and an archive exists. Merged shifts are sorted newest start first. Legacy orders and
     * outside operations are appended after the current ones, and legacyCutover takes the
     * archive's archivedAt.
     */
    fun snapshot(
        value: UnifiedSnapshot,
        drafts: Map<String, String> = emptyMap(),
        includeLegacy: Boolean = false,
    ): ProductSnapshot {
        val current = value.reads.snapshot.copy(drafts = drafts)
        val archive = if (includeLegacy) value.reads.archive else null
        // requireNotNull throws IllegalArgumentException if an archive exists but no legacy state
        // can be derived from it.
        val legacy = if (archive != null) requireNotNull(UnifiedLegacyFinance.state(value)) else null
        return if (archive == null || legacy == null) current else {
            val shifts = (current.shifts + legacy.shifts).sortedByDescending { it.startedAt }
            // Legacy rows whose incoming source is "yandex_fleet" are left out of the merge; only
            // the remaining legacy rows are added.
            val legacyOrders = legacy.orders.filterNot { order ->
                order.incoming.source == "yandex_fleet"
            }
            val orders = current.orders + legacyOrders
            val legacyOutside = legacy.outside.filterNot { operation ->
                operation.incoming.source == "yandex_fleet"
            }
            val outside = current.outside + legacyOutside
            current.copy(
                shifts = shifts,
                orders = orders,
                outside = outside,
                legacy = legacy,
                legacyCutover = archive.archivedAt,
            )
        }
    }

    internal fun readSnapshot(value: UnifiedSnapshot): ProductSnapshot {
        val root = value.checkedRoot()
        val explicitStart = UnifiedExplicitStart.at(root)
        // With an explicit start, keep only rows accounted by the API period they fall into.
        val projectedRoot = if (explicitStart == null) root else {
            val periods = UnifiedPeriods(root.getJSONObject("dayBook"))
            // A row counts only if a period covers the time, that period's source is "api", and
            // its bindingId equals the profile's. With a null profile, the comparison is against
            // null, so only a period without a bindingId matches.
            fun accountedAt(profile: JSONObject?, time: Long): Boolean {
                val period = periods.at(time) ?: return false
                return period.source == "api" &&
                    period.bindingId == profile?.let { it.optionalId("bindingId") }
            }
            val orders = root.rows("orders").filter { row ->
                val order = OrderCodec.decode(row.getJSONObject("incoming").toString())
                // In-progress orders are placed by receivedAt and all others by completedAt. A
                // null time drops the order.
                val time = if (order.status == "in_progress") order.receivedAt else order.completedAt
                UnifiedExplicitStart.visibleOrder(order, explicitStart) &&
                    time != null && accountedAt(row.optJSONObject("financialContext"), time)
            }
            // Holds the ids of the kept orders that are finished. Outside operations linked to
            // these ids are kept without a period check of their own.
            val accounted = orders
                .filter { it.getJSONObject("incoming").string("status") != "in_progress" }
                .map { it.getJSONObject("incoming").id("id") }
                .toSet()
            root.put("orders", JSONArray(orders))
            val outside = root.rows("outside").filter { row ->
                val operation = row.getJSONObject("incoming")
                // Manual operations are always kept. An operation with an orderId is kept only if
                // that id is in accounted, so operations linked to in-progress orders are dropped.
                // Without an orderId, accruedAt must fall in an accounted period, and a missing
                // accruedAt drops the row.
                operation.string("source") == "manual" ||
                    operation.optionalId("orderId")
                        ?.let { it in accounted }
                    ?: accountedAt(
                        row.optJSONObject("financialContext"),
                        operation.optionalNumber("accruedAt") ?: return@filter false,
                    )
            }
            root.put("outside", JSONArray(outside))
        }
        val config = ProductCodec.decodeConfig(projectedRoot.getJSONObject("config").toString())
        val shifts = projectedRoot.rows("shifts")
            .map { UnifiedRecordCodec.shift(it) }
            .sortedByDescending { it.startedAt }
        val orders = projectedRoot.rows("orders").map { row ->
            val incomingRaw = row.getJSONObject("incoming")
            // A JSON null for accepted gives no accepted version; otherwise both versions pass
            // through selectedTax with the same row.
            val accepted = if (row.isNull("accepted")) null else {
                UnifiedDayAccounting.selectedTax(
                    OrderCodec.decode(row.getJSONObject("accepted").toString()),
                    row,
                )
            }
            OrderEntry(
                incoming = UnifiedDayAccounting.selectedTax(
                    OrderCodec.decode(incomingRaw.toString()),
                    row,
                ),
                accepted = accepted,
                shiftId = row.optionalId("shiftId"),
                energyPrices = if (row.isNull("energyPrices")) null else EnergyPrices.decode(row.string("energyPrices")),
                manualAssignment = row.flag("manualAssignment"),
            )
        }
        val categories = projectedRoot.rows("categories").map { row ->
            ExpenseCategory(
                id = row.id("id"),
                name = row.string("name"),
                hidden = row.flag("hidden"),
                rules = RecurringCosts.decode(row.getJSONArray("rules").toString()),
            )
        }
        val outside = projectedRoot.rows("outside").map { row ->
            val operationRaw = JSONObject(row.toString()).apply {
                remove("financialContext")
            }
            val operation = OutsideOperations.decode(operationRaw.toString())
            // True only when taxSelection.status is "patent"; a missing context or missing
            // selection gives false.
            val patentOrder = row.optJSONObject("financialContext")
                ?.optJSONObject("taxSelection")
                ?.let { it.optionalId("status") == "patent" } == true
            // singleOrNull yields null for zero or several matching orders, and either case makes
            // this false.
            val linkedOrderExcluded = operation.incoming.orderId?.let { orderId ->
                root.rows("orders")
                    .singleOrNull { order -> order.getJSONObject("incoming").id("id") == orderId }
                    ?.let { linkedRow ->
                        val order = OrderCodec.decode(linkedRow.getJSONObject("incoming").toString())
                        UnifiedDayAccounting.selectedTax(order, linkedRow)
                    }
                    ?.let { it.excludesTax() }
            } == true
            // Operations linked to a tax-excluded order are shown without those amounts.
            if ((patentOrder || linkedOrderExcluded) && operation.incoming.orderId != null) {
                operation.copy(
                    incoming = operation.incoming.copy(tax = 0L, unpaidTax = 0L),
                    accepted = operation.accepted?.copy(tax = 0L, unpaidTax = 0L),
                )
            } else operation
        }
        val dayBook = UnifiedRecordCodec.book(projectedRoot.getJSONObject("dayBook"))
        return ProductSnapshot(
            config,
            shifts,
            orders,
            categories = categories,
            outside = outside,
            dayBook = dayBook,
            unified = value,
        )
    }

    /**
     * single throws if no outside row, or more than one, has this id. Reads value.toJson() with no
     * explicit-start filtering, and returns false for an operation with no linked order.
     */
    fun operationTaxExcluded(value: UnifiedSnapshot, id: String): Boolean {
        val root = value.toJson()
        val outside = root.rows("outside").single { row ->
            row.getJSONObject("incoming").id("id") == id
        }
        val orderId = outside.getJSONObject("incoming").optionalId("orderId") ?: return false
        val patent = outside.optJSONObject("financialContext")
            ?.optJSONObject("taxSelection")
            ?.let { it.optionalId("status") } == "patent"
        val linked = root.rows("orders").singleOrNull { row ->
            row.getJSONObject("incoming").id("id") == orderId
        }?.let { row ->
            val order = OrderCodec.decode(row.getJSONObject("incoming").toString())
            UnifiedDayAccounting.selectedTax(order, row)
        }
        return patent || linked?.let { it.excludesTax() } == true
    }

    fun days(value: UnifiedSnapshot, now: Long): List<DayEarnings> =
        value.reads.calendar(now)

    internal fun readDays(value: UnifiedSnapshot, now: Long): List<DayEarnings> {
        // Costs are keyed by day. Each accounting day takes its cost entry, or an empty
        // DayEarnings with a fresh DayCosts when none exists. Days that appear only in costs are
        // not included.
        val costs = UnifiedWorkCosts.calculate(value, now).days.associateBy { it.day }
        val days = UnifiedDayAccounting.calculate(value, now).days.map { day ->
            val anchor = costs[day.day] ?: DayEarnings(day.day, emptyList(), null, null, DayCosts(day.day))
            anchor.copy(unified = day)
        }
        return UnifiedHistory.days(value, days)
    }

    fun manualApplicable(value: UnifiedSnapshot, day: LocalDate): Boolean {
        // True when the day has any "manual" period portion, or when its record has a numeric
        // income.
        val book = value.toJson().getJSONObject("dayBook")
        return UnifiedPeriods(book).portions(day, "manual").isNotEmpty() ||
            record(value, day)?.let { it.optionalNumber("income") } != null
    }

    /**
     * Returns null when no record, or more than one record, has this day.
     */
    fun record(value: UnifiedSnapshot, day: LocalDate): JSONObject? =
        value.toJson().getJSONObject("dayBook").rows("records")
            .singleOrNull { it.date("day") == day }

    fun unassignedOrders(state: ProductSnapshot): List<OrderEntry> {
        // Throws if the state has no unified snapshot. Without any legacy state, every order
        // lacking a shiftId counts as unassigned.
        val unified = requireNotNull(state.unified)
        val legacy = state.legacy ?: UnifiedLegacyFinance.state(unified) ?: return state.orders.filter { it.shiftId == null }
        // Collects the ids of legacy orders that sit in a legacy shift and are listed as eligible.
        val epochIds = legacy.orders.filter { entry ->
            legacy.shifts.any { it.id == entry.shiftId } &&
                entry.incoming.id in (legacy.legacyFinance?.eligibleOrders ?: emptySet())
        }.map { it.incoming.id }.toSet()
        // Maps those legacy ids to local ids through the archive's ownership rows with kind
        // "order" and epoch "legacy". An absent archive yields an empty set.
        val legacyLocalIds = unified.toJson().optJSONObject("legacyArchive")
            ?.let { it.rows("ownership") }
            .orEmpty()
            .filter { row ->
                row.string("kind") == "order" &&
                    row.string("epoch") == "legacy" &&
                    row.id("id") in epochIds
            }
            .map { it.id("localId") }
            .toSet()
        // An order is unassigned if it has no shiftId and its id is not one of those legacy-owned
        // local ids.
        return state.orders.filter { it.shiftId == null && it.incoming.id !in legacyLocalIds }
    }
}
