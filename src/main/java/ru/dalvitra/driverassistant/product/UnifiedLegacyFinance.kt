/*
 * Rebuilds a product snapshot by merging the archived legacy state with the saved fleet rows of a
 * unified snapshot. state serializes the snapshot to JSON and reads the legacy view with
 * UnifiedLegacy.read. It then maps local ids to legacy ids through the legacyArchive ownership
 * rows. baselineFacts marks rows whose saved revision still equals the archived one. Orders are
 * resolved first, because zeroing operation tax and selecting operations both depend on the
 * resolved orders and the retained order ids. The returned state keeps the legacy state, swaps in
 * the fleet bonuses, outside entries and matched orders, adds categories not yet known, and
 * attaches a LegacyFinance record of eligible ids.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONObject

object UnifiedLegacyFinance {
    /** Kind and local id of legacy rows whose stored revision still matches the archived state. */
    fun baselineFacts(root: JSONObject): Set<Pair<String, String>> {
        // Returns an empty set when the legacy view cannot be read, and only ownership rows of the
        // legacy epoch are examined.
        val unified = UnifiedLegacy.read(root) ?: return emptySet()
        val ownership = root.getJSONObject("legacyArchive").rows("ownership")
            .filter { it.string("epoch") == "legacy" }
        val result = mutableSetOf<Pair<String, String>>()
        // For each table and kind, pairs a legacy-id to archived-revision map with a local-id to
        // saved incoming-row map, which ownership rows then join.
        listOf("orders" to "order", "outside" to "operation").forEach { (table, kind) ->
            val revisions = if (kind == "order") unified.state.orders.associate { it.incoming.id to it.incoming.revision } else
                unified.state.outside.associate { it.incoming.id to it.incoming.revision }
            val incoming = root.rows(table).associate {
                it.getJSONObject("incoming").id("id") to it.getJSONObject("incoming")
            }
            ownership.filter { it.string("kind") == kind }.forEach { assigned ->
                val localId = assigned.id("localId")
                // getValue throws if an ownership row names a local id missing from the saved
                // table. Example: local L1 saved at revision 3 with archive revision 3 adds
                // ("order", "L1"), while saved revision 4 adds nothing.
                if (incoming.getValue(localId).number("revision") == revisions[assigned.id("id")]) result += kind to localId
            }
        }
        return result
    }

    fun state(value: UnifiedSnapshot): ProductSnapshot? {
        val root = value.toJson()
        val unified = UnifiedLegacy.read(root) ?: return null
        // historyFrom is the cutoff: orders completed and operations accrued before it count as
        // history.
        val initialFrom = root.getJSONObject("dayBook").getJSONObject("origin").number("historyFrom")
        val ownership = root.getJSONObject("legacyArchive").rows("ownership")
        // This map keeps every epoch so operations can find their order's ownership row; orders
        // narrows it to legacy rows.
        val orderOwnership = ownership.filter { it.string("kind") == "order" }.associateBy { it.id("localId") }
        val orders = orderOwnership.filterValues { it.string("epoch") == "legacy" }
        val savedOrders = root.rows("orders")
            .associateBy { it.getJSONObject("incoming").id("id") }
        // Keyed by the saved local id, with the tax selection of each row applied.
        val decodedOrders = savedOrders.mapValues { (_, row) ->
            UnifiedDayAccounting.selectedTax(OrderCodec.decode(row.getJSONObject("incoming").toString()), row)
        }
        // Keyed by legacy id; an unchanged revision keeps the archived acceptance.
        val currentOrders = orders.map { (localId, assigned) ->
            val legacyOrder = unified.state.orders.single { it.incoming.id == assigned.id("id") }
            // The saved order is renamed to its legacy id so it can be compared with the archived
            // order.
            val order = decodedOrders.getValue(localId).copy(id = assigned.id("id"))
            // When the revision changed, the saved order wins. Otherwise the released acceptance
            // is preferred, then the archived accepted order, then the archived incoming order,
            // always with the tax re-selected from the saved row.
            assigned.id("id") to if (order.revision != legacyOrder.incoming.revision) order else {
                UnifiedDayAccounting.selectedTax(
                    assigned.optJSONObject("releasedAcceptance")?.let { OrderCodec.decode(it.toString()) }
                        ?: legacyOrder.accepted ?: legacyOrder.incoming,
                    savedOrders.getValue(localId),
                )
            }
        }.toMap()
        val baselineFacts = baselineFacts(root)
        // In-progress orders are never selected. Example: a completed order whose revision changed
        // but whose completedAt is before historyFrom is still selected.
        val selectedOrders = orders.filter { (localId, assigned) ->
            val order = currentOrders.getValue(assigned.id("id"))
            order.status != "in_progress" && (
                Pair("order", localId) in baselineFacts ||
                    order.completedAt?.let { it < initialFrom } == true
                )
        }
        // These are legacy ids, not local ones.
        val retainedOrderIds = selectedOrders.values.map { it.id("id") }.toSet()
        val normalized = mutableMapOf<String, OutsideOperation>()
        val retainedOperations = mutableSetOf<String>()
        root.rows("outside").filter {
            it.getJSONObject("incoming").string("source") == "yandex_fleet"
        }.forEach { row ->
            val operation = OutsideOperations.decodeOperation(row.getJSONObject("incoming"))
            // single throws unless exactly one operation ownership row has this local id.
            val assigned = ownership.single { it.string("kind") == "operation" && it.id("localId") == operation.id }
            val order = operation.orderId?.let(orderOwnership::get)
            // Skips the operation unless the operation or its order belongs to the legacy epoch.
            if (assigned.string("epoch") != "legacy" && order?.string("epoch") != "legacy") return@forEach
            val localized = operation.copy(
                id = assigned.id("id"),
                orderId = order?.id("id"),
            )
            // Same revision rule as orders: a matching revision keeps the archived accepted or
            // incoming operation.
            normalized[localized.id] = unified.state.outside
                .singleOrNull { it.incoming.id == localized.id }
                ?.let { saved ->
                    if (saved.incoming.revision != localized.revision) localized
                    else saved.accepted ?: saved.incoming
                } ?: localized
            // Tax-exempt or patent orders carry no tax amounts on their operations.
            val finalValid = if (order != null) {
                val current = currentOrders[order.id("id")]
                // current is null when the order is not legacy, and then only the patent selection
                // on the row can zero the tax.
                if (current?.excludesTax() == true ||
                    row.getJSONObject("financialContext").optJSONObject("taxSelection")
                        ?.takeIf { it.optionalId("status") == "patent" } != null
                ) normalized.getValue(localized.id).copy(tax = 0) else normalized.getValue(localized.id)
            } else normalized.getValue(localized.id)
            // Replaces the entry stored above with the tax-adjusted version.
            normalized[localized.id] = finalValid
            // Standalone operations use the same baseline and cutoff test as orders, and linked
            // operations follow their order's retention.
            val selected = if (operation.orderId == null) {
                Pair("operation", operation.id) in baselineFacts ||
                    finalValid.accruedAt?.let { it < initialFrom } == true
            } else retainedOrderIds.contains(order?.id("id"))
            if (selected) retainedOperations += localized.id
        }
        // Review shifts are those whose archived review has no resolvedAt.
        val initial = LegacyFinance(
            orders = currentOrders,
            operations = normalized,
            eligibleOrders = retainedOrderIds,
            eligibleOperations = retainedOperations,
            reviewShifts = root.getJSONObject("legacyArchive").rows("reviews")
                .filter { it.isNull("resolvedAt") }
                .map { it.id("shiftId") }
                .toSet(),
        )
        val outside = normalized.values.map { operation ->
            val saved = unified.state.outside.singleOrNull { it.incoming.id == operation.id }
            // Linked operations take the archived order's shift; standalone ones take their
            // archived accepted shift.
            val shiftId = if (operation.orderId != null) {
                unified.state.orders.singleOrNull { it.incoming.id == operation.orderId }?.shiftId
            } else saved?.acceptedShiftId
            OutsideEntry(
                operation,
                if (saved != null && saved.incoming.revision == operation.revision) saved.accepted?.let { operation } else operation,
                shiftId,
            )
        }
        // Each shift keeps its non-fleet bonuses plus the active accepted fleet entries assigned
        // to it. A matched order gets its current incoming, and its accepted order takes the tax
        // of the saved row found through FleetIdentity.local from the binding id and legacy id.
        // Only categories with unseen ids are appended, and fleet outside entries are replaced
        // wholesale.
        return unified.state.copy(
            shifts = unified.state.shifts.map { shift ->
                shift.copy(
                    bonuses = shift.bonuses.filter { it.source != "yandex_fleet" } +
                        outside.filter { it.acceptedShiftId == shift.id }
                            .mapNotNull { entry -> entry.accepted?.takeIf { it.active } },
                )
            },
            orders = unified.state.orders.map { order ->
                currentOrders[order.incoming.id]?.let { current ->
                    order.copy(
                        incoming = current,
                        accepted = order.accepted?.let { accepted ->
                            UnifiedDayAccounting.selectedTax(
                                accepted,
                                savedOrders.getValue(
                                    FleetIdentity.local(
                                        orders.values.single { it.id("id") == order.incoming.id }.id("bindingId"),
                                        order.incoming.id,
                                    ),
                                ),
                            )
                        },
                    )
                } ?: order
            },
            categories = unified.state.categories + root.rows("categories")
                .filter { row -> unified.state.categories.none { it.id == row.id("id") } }
                .map { ExpenseCategory(it.id("id"), it.string("name"), it.flag("hidden")) },
            legacyFinance = initial,
            outside = (unified.state.outside.filter { it.incoming.source != "yandex_fleet" } +
                outside),
        )
    }
}
