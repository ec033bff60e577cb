/*
 * Previews and applies the recalculation of a shift after pending order updates, order transfers
 * and bonus reviews. preview starts from the chosen shift and adds every shift linked to it by a
 * requested transfer or a bonus target. It reprices the pending orders that land in that set and
 * records blocking problems keyed by order id or "bonus:" id. It recalculates the maintenance fund
 * only when nothing is blocked. apply accepts only a clean preview that still equals a fresh
 * preview of the current state, and autoAcceptActive chains the two for open shifts.
 */
package ru.dalvitra.driverassistant.product

object ShiftUpdates {
    fun autoAcceptActive(state: ProductSnapshot, shiftId: String, now: Long): ProductSnapshot {
        val preview = preview(state, shiftId, now)
        // Returns the state untouched when nothing can be applied, or when any affected shift id
        // is not a shift with a null endedAt.
        if (preview.after == null || preview.affected.any { id -> state.shifts.none { it.id == id && it.endedAt == null } }) return state
        // Anything already accepted stops automatic application, and the state comes back
        // unchanged.
        if (preview.entries.any { it.accepted != null } || preview.bonuses.any { it.accepted != null }) return state
        return apply(state, preview)
    }

    /**
     * Rules in order: a manual assignment gives null, and an explicit shiftId wins. Otherwise the
     * single non-standalone shift whose interval holds both receipt and completion is used, with
     * an open shift treated as ending at now. Example: a shift starting at 100 with endedAt null,
     * with now 500, matches an order received at 150 and completed at 400. Zero or several matches
     * give null.
     */
    fun target(state: ProductSnapshot, entry: OrderEntry, now: Long): String? = when {
        entry.manualAssignment -> null
        entry.shiftId != null -> entry.shiftId
        else -> state.shifts.singleOrNull {
            !it.standalone &&
                entry.incoming.receivedAt != null &&
                entry.incoming.completedAt != null &&
                entry.incoming.receivedAt >= it.startedAt &&
                entry.incoming.completedAt <= (it.endedAt ?: now)
        }?.id
    }

    fun preview(
        state: ProductSnapshot,
        shiftId: String,
        now: Long,
        transfers: Map<String, String> = emptyMap(),
    ): ShiftUpdatesPreview {
        // Throws when no shift, or more than one, has this id.
        val before = requireNotNull(state.shifts.singleOrNull { it.id == shiftId }) { "Смена не найдена" }
        val component = mutableSetOf(shiftId)
        val transferEdges = transfers.map { (orderId, destination) ->
            val order = requireNotNull(state.orders.singleOrNull { it.incoming.id == orderId && it.pending && it.accepted != null }) { "Заказ для переноса изменился" }
            val source = order.shiftId
            require(source != null && source != destination && state.shifts.any { it.id == destination }) { "Выберите другую существующую смену" }
            source to destination
        }
        // Bonus checks see the orders as if the requested transfers were already done.
        val reviewCandidate = state.copy(orders = state.orders.map { entry -> transfers[entry.incoming.id]?.let { entry.copy(shiftId = it) } ?: entry })
        val bonusReviews = state.outside.filter { ShiftBonuses.needsReview(reviewCandidate, it) }.map { ShiftBonuses.targets(reviewCandidate, it) }
        // Grow the set of affected shifts along transfers and bonus targets
        repeat(transferEdges.size + bonusReviews.size) {
            // A pass that changes the set takes in at least one more link, so one pass per link is
            // enough to reach the full closure.
            transferEdges.forEach { (source, destination) ->
                if (source in component || destination in component) component += setOf(source!!, destination)
            }
            bonusReviews.forEach { targets -> if (targets.any { it in component }) component += targets }
        }
        require(transferEdges.all { (source, destination) -> source in component && destination in component }) { "Перенос не связан с выбранной сменой" }
        val orderBlocks = mutableMapOf<String, String>()
        // Sorting by id keeps the preview deterministic, which matters because apply compares a
        // fresh preview by equality.
        val reviewedBonuses = state.outside.filter { ShiftBonuses.needsReview(reviewCandidate, it) && ShiftBonuses.targets(reviewCandidate, it).any(component::contains) }.sortedBy { it.incoming.id }
        reviewedBonuses.forEach { bonus ->
            ShiftBonuses.issue(reviewCandidate, bonus.incoming)?.let { orderBlocks["bonus:${bonus.incoming.id}"] = it }
        }
        // Selection uses each order's current target, not its transfer destination.
        val active = state.orders.filter {
            it.pending && target(state, it, now) in component
        }.sortedBy { it.incoming.id }
        // A transfer destination overrides the target. The !! holds because the filter above only
        // keeps orders whose target is in the set.
        val movedTargets = active.associate { it.incoming.id to (transfers[it.incoming.id] ?: target(state, it, now)!!) }
        val trips = active.mapNotNull { entry ->
            val trip = try { entry.incoming.tripOrNull() } catch (_: IllegalArgumentException) { null }
            if (trip == null) {
                orderBlocks[entry.incoming.id] =
                    if (entry.incoming.status == "in_progress") "Заказ ещё не завершён" else "Недостаточные или некорректные данные для расчёта"
                null
            } else {
                // Pricing uses the order's current shift, or its new target if it has none.
                val origin = state.shifts.single { it.id == (entry.shiftId ?: movedTargets[trip.id]) }
                OrderImport.priced(state, origin, trip)
            }
        }
        val movedIds = active.mapTo(mutableSetOf()) { it.incoming.id }
        val afterShifts = state.shifts.map { shift ->
            if (shift.id !in component) return@map shift
            // Moved trips are removed from every shift in the set and then re-added only to their
            // new target, so a transfer moves rather than duplicates.
            val kept = shift.trips.filterNot { it.id in movedIds }
            val moved = trips.filter { movedTargets[it.id] == shift.id }
            val candidate = shift.copy(
                trips = (kept + moved).sortedWith(compareBy<Trip> { it.receivedAt }.thenBy { it.id }),
                bonuses = shift.bonuses.filter { bonus -> reviewedBonuses.none { it.incoming.id == bonus.id } } + reviewedBonuses
                    .filter { ShiftBonuses.destination(reviewCandidate, it.incoming) == shift.id && ShiftBonuses.issue(reviewCandidate, it.incoming) == null }
                    .map { it.incoming }
            )
            // Only moved trips are checked against the shift's bounds, pauses and other orders.
            candidate.trips.filter { it.id in movedIds }.forEach { trip ->
                if (!OrderAttribution.fits(state, candidate, IncomingOrder.fromTrip(trip), now)) {
                    orderBlocks[trip.id] = "Интервал выходит за границы смены или пересекает паузу/другой заказ"
                }
            }
            // A change in total distance invalidates the stored maintenance cost.
            if (candidate.totalMeters() != shift.totalMeters()) candidate.copy(maintenanceCostSnapshot = null) else candidate
        }
        val afterOrders = state.orders.map { entry ->
            if (entry.incoming.id in movedIds) {
                entry.copy(incoming = entry.incoming, shiftId = movedTargets[entry.incoming.id], manualAssignment = false)
            } else entry
        }
        // The selected shift's recalculated version comes from the fund, so it is null whenever
        // any block exists or nothing changes.
        val fund = if (orderBlocks.isEmpty() && (active.isNotEmpty() || reviewedBonuses.isNotEmpty())) {
            MaintenanceFund.calculate(state.copy(shifts = afterShifts, orders = afterOrders))
        } else null
        return ShiftUpdatesPreview(
            state.copy(drafts = emptyMap(), notices = emptyList()), before, active, orderBlocks,
            fund?.shifts?.single { it.id == shiftId }, fund, now, transfers, component, reviewedBonuses
        )
    }

    fun apply(state: ProductSnapshot, p: ShiftUpdatesPreview): ProductSnapshot {
        require(p.after != null && p.fund != null && (p.entries.isNotEmpty() || p.bonuses.isNotEmpty()) && p.issues.isEmpty()) { "Сначала устраните все проблемы обновлений" }
        // Any change to the state since the preview, other than drafts or notices, makes the fresh
        // preview differ and rejects the call.
        require(state.copy(drafts = emptyMap(), notices = emptyList()) == p.source && preview(state, p.before.id, p.now, p.transfers) == p) {
            "Данные изменились. Откройте предпросмотр заново"
        }
        val entryIds = p.entries.mapTo(mutableSetOf()) { it.incoming.id }
        val orders = state.orders.map { entry ->
            if (entry.incoming.id in entryIds) {
                // Uses the same target rule as movedTargets in preview.
                entry.copy(incoming = entry.incoming, shiftId = p.transfers[entry.incoming.id] ?: target(state, entry, p.now), manualAssignment = false)
            } else entry
        }
        // Shifts come from the fund. Each reviewed bonus is marked accepted with a destination
        // computed from the updated orders.
        return LastOrder.releaseMoved(state.copy(
            shifts = p.fund.shifts, orders = orders,
            outside = state.outside.map { entry ->
                entry.takeIf { p.bonuses.any { bonus -> bonus.incoming.id == entry.incoming.id } }?.copy(
                    incoming = entry.incoming,
                    accepted = entry.incoming,
                    acceptedShiftId = ShiftBonuses.destination(state.copy(orders = orders), entry.incoming)
                ) ?: entry
            }
        ))
    }
}
