/*
 * Applies an edit to a legacy archive stored inside a unified snapshot and returns the re-decoded
 * snapshot. change serializes the snapshot to JSON, reads the archive and the current finance
 * state, and runs the caller's edit on that state. It then checks the result against the previous
 * state and merges it into the archived state. Costs and the maintenance fund are recomputed, and
 * the payload, revision, acceptance releases and review resolutions are written into the JSON's
 * legacyArchive object. The other functions only build the edit lambda and add their own
 * preconditions.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONObject

object UnifiedLegacyChanges {
    /**
     * Every check throws IllegalArgumentException before the payload is written. The result is
     * decoded from json, so it reflects the writes made through source, which getJSONObject
     * returns as the object held inside json.
     */
    fun change(value: UnifiedSnapshot, now: Long, confirmedIncome: String? = null, edit: (ProductSnapshot) -> ProductSnapshot): UnifiedSnapshot {
        val json = value.toJson()
        val archive = requireNotNull(UnifiedLegacy.read(json))
        val previous = requireNotNull(UnifiedLegacyFinance.state(value))
        val next = edit(previous)
        // The edit may not attach a day book or unified data and must keep the zone unchanged.
        require(next.dayBook == null && next.unified == null && next.config?.zone == previous.config?.zone)
        // Shifts can only be kept or removed, never added, and each kept shift must have ended no
        // later than the archive cutover.
        require(next.shifts.all { shift -> previous.shifts.any { item -> item.id == shift.id } && (shift.endedAt != null && shift.endedAt <= archive.cutover) })
        val workFloor = UnifiedLegacy.workFloor(next)
        // When the legacy JSON has no shift rows, the cutover is the bound the work floor must not
        // exceed.
        val earliestLegacyStart = json.rows("shifts").minOfOrNull { it.number("startedAt") } ?: archive.cutover
        require(workFloor <= earliestLegacyStart)
        val preparedShifts = previous.shifts.associateBy { it.id }
        // Only shifts whose start, end or pauses changed are checked for overlap, so overlaps
        // already present between untouched shifts do not block an edit.
        val editedShifts = next.shifts.filter { shift ->
            val old = preparedShifts[shift.id]
            old != null && (
                old.startedAt != shift.startedAt ||
                    old.endedAt != shift.endedAt ||
                    old.pauses != shift.pauses
                )
        }
        editedShifts.forEach { edited ->
            next.shifts.forEach { other ->
                if (other.id != edited.id) {
                    if (edited.startedAt < requireNotNull(other.endedAt)) {
                        require(other.startedAt >= requireNotNull(edited.endedAt)) {
                            "Время пересекается с другой сменой"
                        }
                    }
                }
            }
        }
        val preparedOrders = previous.orders.associateBy { it.incoming.id }
        // The set of order ids must stay exactly the same, so orders cannot be added or dropped.
        require(next.orders.map { it.incoming.id }.toSet() == preparedOrders.keys)
        next.orders.forEach { submitted ->
            val before = preparedOrders[submitted.incoming.id]
            // The incoming order must be unchanged. The accepted value may be cleared, left as it
            // was, or reset to the incoming order.
            require(before != null && before.incoming == submitted.incoming &&
                (submitted.accepted == null || submitted.accepted == before.accepted || submitted.accepted == before.incoming))
        }
        val preparedOutside = previous.outside.associateBy { it.incoming.id }
        // Only fleet entries outside shifts are checked. The edit may change the others freely.
        next.outside.filter { it.incoming.source == "yandex_fleet" }.forEach { submitted ->
            val before = preparedOutside[submitted.incoming.id]
            require(before != null && before.incoming == submitted.incoming &&
                (before.accepted == submitted.accepted || submitted.accepted == before.incoming))
        }
        val usedShifts = next.shifts.map { it.id }.toSet()
        val archivedState = archive.state
        val source = json.getJSONObject("legacyArchive")
        val orders = archivedState.orders.map { entry ->
            val fresh = next.orders.singleOrNull { it.incoming.id == entry.incoming.id }
            // If the edit left acceptance as it was in the prepared state, the archive's own
            // accepted value is kept. Otherwise the edited value is used.
            val accepted = if (fresh?.accepted == preparedOrders.getValue(entry.incoming.id).accepted) entry.accepted
            else fresh?.accepted
            // A fleet order whose acceptance changes, or that loses its shift link, records the
            // archived acceptance once as releasedAcceptance. The isNull check keeps the first
            // recorded value.
            if (entry.incoming.source == "yandex_fleet" &&
                (entry.accepted != accepted ||
                    entry.shiftId != null && fresh?.shiftId == null)
            ) {
                val acceptance = source.rows("ownership").single {
                    it.string("kind") == "order" && it.id("id") == entry.incoming.id
                }
                if (acceptance.isNull("releasedAcceptance")) {
                    acceptance.put(
                        "releasedAcceptance",
                        JSONObject(OrderCodec.encode(UnifiedLegacy.acceptance(entry.accepted ?: entry.incoming)))
                    )
                }
            }
            // A shift link survives only if that shift still exists. Energy prices and manual
            // assignment fall back to the archive when the edit has none.
            entry.copy(
                accepted = accepted,
                shiftId = fresh?.shiftId?.takeIf(usedShifts::contains),
                energyPrices = fresh?.energyPrices ?: entry.energyPrices,
                manualAssignment = fresh?.manualAssignment ?: entry.manualAssignment
            )
        }
        // Fleet entries come from the archive with their shift link recomputed; other entries come from the edit.
        val outside = archivedState.outside.filter { it.incoming.source == "yandex_fleet" }
            .map { entry ->
                val orderId = entry.incoming.orderId
                // An unaccepted entry has no shift. An entry tied to an order follows that order's
                // recomputed shift. Any other entry keeps its link only if its shift survives.
                entry.copy(
                    acceptedShiftId = if (entry.accepted == null) null
                    else if (orderId != null) orders.singleOrNull { it.incoming.id == orderId }?.shiftId
                    else entry.acceptedShiftId?.takeIf(usedShifts::contains)
                )
            } + next.outside.filter { it.incoming.source != "yandex_fleet" }
        // Non-fleet bonuses come from the archive, and fleet bonuses are rebuilt from the outside
        // entries accepted into this shift. The single call throws if a kept shift is missing from
        // the archive.
        val shifts = next.shifts.map { shift ->
            val archived = archivedState.shifts.single { it.id == shift.id }
            shift.copy(
                bonuses = archived.bonuses.filterNot { it.source == "yandex_fleet" } + outside
                    .filter { it.incoming.source == "yandex_fleet" && it.acceptedShiftId == shift.id }
                    .mapNotNull { it.accepted }
            )
        }
        val nextArchive = next.copy(
            shifts = shifts,
            orders = orders,
            outside = outside,
            dayBook = null
        )
        val archivedAt = archive.archivedAt
        // Costs are reconciled at the archive time first, and the maintenance fund is then
        // calculated on that reconciled state.
        val withFund = DailyShiftCosts.reconcile(nextArchive, archivedAt)
        val finalState = withFund.copy(shifts = MaintenanceFund.calculate(withFund).shifts)
        val storedFinance = source.put("payload", AccountSnapshot.encode(finalState))
        storedFinance.put("revision", source.number("revision") + 1L)
        // These are the ids of shifts that the edit removed.
        val previousIds = archivedState.shifts.map { it.id }.toSet() - usedShifts
        // A confirmed shift must be standalone and carry reported income.
        confirmedIncome?.let {
            val confirmed = finalState.shifts.single { shift -> shift.id == it }
            require(confirmed.standalone && confirmed.reportedIncome != null)
        }
        // Each open review for a removed shift or for the confirmed shift is closed. Its
        // fingerprint is the digest of the shift's encoding, or of "deleted:" plus the id when the
        // shift is gone.
        source.rows("reviews").filter {
            it.isNull("resolvedAt") && (it.id("shiftId") in previousIds || it.id("shiftId") == confirmedIncome)
        }.forEach { resolution ->
            val extra = finalState.shifts.singleOrNull { it.id == resolution.id("shiftId") }
            resolution.put("resolvedAt", now)
                .put("resolvedFingerprint", AccountSnapshot.digest(extra?.let(ProductCodec::encodeShift)
                    ?: "deleted:${resolution.id("shiftId")}"))
        }
        return UnifiedSnapshotCodec.decode(json.toString())
    }

    /**
     * The preview's previous shift must exist in the state being edited.
     */
    fun assignment(value: UnifiedSnapshot, preview: AssignmentPreview, now: Long): UnifiedSnapshot =
        change(value, now) { state ->
            require(preview.before != null && state.shifts.any { it.id == preview.before.id })
            OrderAssignment.apply(state, preview)
        }

    /**
     * Only timing and other fields may change. Standalone status, trips and bonuses must match the
     * stored shift.
     */
    fun update(value: UnifiedSnapshot, shift: Shift, now: Long, confirmedIncome: Boolean = false): UnifiedSnapshot =
        change(value, now, shift.id.takeIf { confirmedIncome }) { state ->
            val old = state.shifts.single { it.id == shift.id }
            require(
                shift.standalone == old.standalone &&
                    shift.trips == old.trips &&
                    shift.bonuses == old.bonuses
            )
            state.copy(shifts = state.shifts.map { if (it.id == shift.id) shift else it })
        }

    /**
     * Any income with this id is removed first. A non-null income is then appended, so null
     * deletes and a value replaces. A given income must carry the same id.
     */
    fun income(value: UnifiedSnapshot, shiftId: String, income: ManualIncome?, id: String, now: Long): UnifiedSnapshot =
        change(value, now) { state ->
            require(state.shifts.any { it.id == shiftId } && (income == null || income.id == id))
            state.copy(
                shifts = state.shifts.map { shift ->
                    if (shift.id != shiftId) shift
                    else shift.copy(
                        incomes = shift.incomes.filterNot { it.id == id } + listOfNotNull(income)
                    )
                }
            )
        }

    /**
     * The expense is added to the target shift and removed from every other shift by id, so it can
     * move between shifts. Energy expenses and the "ТО" category are rejected on both sides.
     */
    fun expense(value: UnifiedSnapshot, shiftId: String, expense: Expense, now: Long): UnifiedSnapshot =
        change(value, now) { state ->
            val shift = state.shifts.single { it.id == shiftId }
            val existing = state.shifts.flatMap { it.expenses }.singleOrNull { it.id == expense.id }
            ExpenseCategories.validateExpense(state.categories, expense, existing)
            require(existing?.energy == null && existing?.category != "ТО" && expense.category != "ТО")
            state.copy(
                shifts = state.shifts.map { candidate ->
                    if (candidate.id == shift.id) candidate.addExpense(expense)
                    else candidate.copy(expenses = candidate.expenses.filterNot { it.id == expense.id })
                }
            )
        }

    /**
     * Deletion needs the caller's copy to equal the stored shift, and that shift must be
     * standalone and ended. Orders and outside entries linked to it are unlinked rather than
     * removed.
     */
    fun delete(value: UnifiedSnapshot, expected: Shift, now: Long): UnifiedSnapshot =
        change(value, now) { state ->
            val actual = state.shifts.single { it.id == expected.id }
            require(actual == expected && expected.standalone && expected.endedAt != null)
            val shifts = state.shifts.filterNot { it.id == expected.id }
            val orders = state.orders.map { entry ->
                if (entry.shiftId == expected.id) entry.copy(shiftId = null) else entry
            }
            val outside = state.outside.map { entry ->
                if (entry.acceptedShiftId == expected.id) entry.copy(acceptedShiftId = null) else entry
            }
            state.copy(shifts = shifts, orders = orders, outside = outside)
        }
}
