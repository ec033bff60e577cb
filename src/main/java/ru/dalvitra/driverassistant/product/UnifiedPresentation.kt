package ru.dalvitra.driverassistant.product

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

internal object UnifiedPresentation {
    fun snapshot(
        value: UnifiedSnapshot,
        drafts: Map<String, String> = emptyMap(),
        includeLegacy: Boolean = false,
    ): ProductSnapshot {
        val current = value.reads.snapshot.copy(drafts = drafts)
        val archive = if (includeLegacy) value.reads.archive else null
        // Once the archive is included, legacy state must exist; a null here throws.
        val legacy = if (archive != null) requireNotNull(UnifiedLegacyFinance.state(value)) else null
        return if (archive == null || legacy == null) current else {
            val shifts = (current.shifts + legacy.shifts).sortedByDescending { it.startedAt }
            // Legacy rows from source "yandex_fleet" are dropped; only other legacy sources merge
            // into the current lists.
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
                legacyArchivedAt = archive.archivedAt,
            )
        }
    }

    internal fun readSnapshot(value: UnifiedSnapshot): ProductSnapshot {
        val root = value.checkedRoot()
        val explicitStart = UnifiedExplicitStart.at(root)
        // With an explicit start, keep only rows accounted by the API period they fall into.
        val projectedRoot = if (explicitStart == null) root else {
            val periods = UnifiedPeriods(root.getJSONObject("dayBook"))
            fun accountedAt(profile: JSONObject?, time: Long): Boolean {
                // A time outside every period is not accounted. The period must come from "api"
                // and carry the same bindingId as the row's financialContext; with no context,
                // only a period whose bindingId is null matches.
                val period = periods.at(time) ?: return false
                return period.source == "api" &&
                    period.bindingId == profile?.let { optionalId(it, "bindingId") }
            }
            val orders = rows(root, "orders").filter { row ->
                val order = OrderCodec.decode(row.getJSONObject("incoming").toString())
                // In-progress orders are placed by receivedAt and the rest by completedAt. A
                // missing time drops the order.
                val time = if (order.status == "in_progress") order.receivedAt else order.completedAt
                UnifiedExplicitStart.visibleOrder(order, explicitStart) &&
                    time != null && accountedAt(row.optJSONObject("financialContext"), time)
            }
            // In-progress orders stay visible but never count as accounted, so operations linked
            // to them are filtered out.
            val accounted = orders
                .filter { string(it.getJSONObject("incoming"), "status") != "in_progress" }
                .map { id(it.getJSONObject("incoming"), "id") }
                .toSet()
            root.put("orders", JSONArray(orders))
            val outside = rows(root, "outside").filter { row ->
                val operation = row.getJSONObject("incoming")
                // Manual operations are always kept. An operation with an orderId is kept only if
                // that order is in accounted, with no fallback to accruedAt. Only unlinked
                // operations are judged by accruedAt, and they are dropped when it is missing.
                string(operation, "source") == "manual" ||
                    optionalId(operation, "orderId")
                        ?.let { it in accounted }
                    ?: accountedAt(
                        row.optJSONObject("financialContext"),
                        optionalNumber(operation, "accruedAt") ?: return@filter false,
                    )
            }
            root.put("outside", JSONArray(outside))
        }
        val config = ProductCodec.decodeConfig(projectedRoot.getJSONObject("config").toString())
        val shifts = rows(projectedRoot, "shifts")
            .map { UnifiedRecordCodec.shift(it) }
            .sortedByDescending { it.startedAt }
        val orders = rows(projectedRoot, "orders").map { row ->
            val incomingRaw = row.getJSONObject("incoming")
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
                shiftId = optionalId(row, "shiftId"),
                energyPrices = if (row.isNull("energyPrices")) null else EnergyPrices.decode(string(row, "energyPrices")),
                manualAssignment = flag(row, "manualAssignment"),
            )
        }
        val categories = rows(projectedRoot, "categories").map { row ->
            ExpenseCategory(
                id = id(row, "id"),
                name = string(row, "name"),
                hidden = flag(row, "hidden"),
                rules = RecurringCosts.decode(row.getJSONArray("rules").toString()),
            )
        }
        val outside = rows(projectedRoot, "outside").map { row ->
            val operationRaw = JSONObject(row.toString()).apply {
                // financialContext is stripped from a copy before decoding, which leaves the row
                // untouched for the patent check below.
                remove("financialContext")
            }
            val operation = OutsideOperations.decode(operationRaw.toString())
            val patentOrder = row.optJSONObject("financialContext")
                ?.optJSONObject("taxSelection")
                ?.let { optionalId(it, "status") == "patent" } == true
            // No match or several matching orders both count as not excluded.
            val linkedOrderExcluded = operation.incoming.orderId?.let { orderId ->
                rows(root, "orders")
                    .singleOrNull { order -> id(order.getJSONObject("incoming"), "id") == orderId }
                    ?.let { linkedRow ->
                        val order = OrderCodec.decode(linkedRow.getJSONObject("incoming").toString())
                        UnifiedDayAccounting.selectedTax(order, linkedRow)
                    }
                    ?.let(::excludesTax)
            } == true
            // Operations linked to a tax-excluded order are shown without those amounts.
            if ((patentOrder || linkedOrderExcluded) && operation.incoming.orderId != null) {
                operation.copy(
                    incoming = operation.incoming.copy(createdAt = 0L, updatedAt = 0L),
                    accepted = operation.accepted?.copy(createdAt = 0L, updatedAt = 0L),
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

    fun operationTaxExcluded(value: UnifiedSnapshot, id: String): Boolean {
        val root = value.toJson()
        // Throws if the id is absent or appears more than once.
        val outside = rows(root, "outside").single { row ->
            id(row.getJSONObject("incoming"), "id") == id
        }
        // An operation with no linked order is never tax-excluded.
        val orderId = optionalId(outside.getJSONObject("incoming"), "orderId") ?: return false
        val patent = outside.optJSONObject("financialContext")
            ?.optJSONObject("taxSelection")
            ?.let { optionalId(it, "status") } == "patent"
        val linked = rows(root, "orders").singleOrNull { row ->
            id(row.getJSONObject("incoming"), "id") == orderId
        }?.let { row ->
            val order = OrderCodec.decode(row.getJSONObject("incoming").toString())
            UnifiedDayAccounting.selectedTax(order, row)
        }
        return patent || linked?.let(::excludesTax) == true
    }

    fun days(value: UnifiedSnapshot, now: Long): List<DayEarnings> =
        value.reads.calendar(now)

    internal fun readDays(value: UnifiedSnapshot, now: Long): List<DayEarnings> {
        val costs = UnifiedWorkCosts.calculate(value, now).days.associateBy { it.day }
        val days = UnifiedDayAccounting.calculate(value, now).days.map { day ->
            val anchor = costs[day.day] ?: DayEarnings(day.day, emptyList(), null, null, DayCosts(day.day))
            anchor.copy(unifiedDay = day)
        }
        return UnifiedHistory.days(value, days)
    }

    fun manualApplicable(value: UnifiedSnapshot, day: LocalDate): Boolean {
        val book = value.toJson().getJSONObject("dayBook")
        return UnifiedPeriods(book).portions(day, "manual").isNotEmpty() ||
            record(value, day)?.let { optionalNumber(it, "income") } != null
    }

    fun record(value: UnifiedSnapshot, day: LocalDate): JSONObject? =
        rows(value.toJson().getJSONObject("dayBook"), "records")
            .singleOrNull { date(it, "day") == day }

    fun unassignedOrders(state: ProductSnapshot): List<OrderEntry> {
        val unified = requireNotNull(state.unified)
        // Without legacy state, every order with no shift is unassigned.
        val legacy = state.legacy ?: UnifiedLegacyFinance.state(unified) ?: return state.orders.filter { it.shiftId == null }
        // These are legacy orders that sit on a known legacy shift and are eligible. Their local
        // ids are then found through the archive's ownership rows and hidden from the unassigned
        // list.
        val epochIds = legacy.orders.filter { entry ->
            legacy.shifts.any { it.id == entry.shiftId } &&
                entry.incoming.id in (legacy.legacyFinance?.eligibleOrders ?: emptySet())
        }.map { it.incoming.id }.toSet()
        val legacyLocalIds = unified.toJson().optJSONObject("legacyArchive")
            ?.let { rows(it, "ownership") }
            .orEmpty()
            .filter { row ->
                string(row, "kind") == "order" &&
                    string(row, "epoch") == "legacy" &&
                    id(row, "id") in epochIds
            }
            .map { id(it, "localId") }
            .toSet()
        return state.orders.filter { it.shiftId == null && it.incoming.id !in legacyLocalIds }
    }
}
