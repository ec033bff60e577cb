/*
 * Merges incoming orders into a product snapshot, then lets one pending order be previewed against
 * a single fitting shift and applied. receive expires stale details, skips older revisions, keeps
 * stored details on bare resends and limits same-revision changes, then optionally reconciles the
 * result. preview prices the trip, re-sorts the shift's trips and recalculates the maintenance
 * fund before and after. apply accepts only a preview equal to one recomputed from the current
 * state. fitsInterval and overlaps decide whether a trip interval fits a shift without touching
 * its pauses or other trips.
 */
package ru.dalvitra.driverassistant.product

object OrderImport {
    fun receive(
        state: ProductSnapshot,
        orders: List<IncomingOrder>,
        now: Long,
        reconcile: Boolean = true,
    ): ProductSnapshot {
        // Expired details drop the route and details but keep the calculation facts.
        fun IncomingOrder.expireIfNeeded(now: Long): IncomingOrder =
            if (details?.expired(now) == true) {
                // calculationFacts() runs on the unexpired order, so the facts are captured while
                // the details still exist.
                copy(route = emptyList(), details = null, calculation = this.calculationFacts())
            } else {
                this
            }

        // Stored incoming and accepted orders are expired too, so stale details are dropped even
        // for orders absent from this batch.
        var snapshot = state.copy(
            orders = state.orders.map { entry ->
                entry.copy(
                    incoming = entry.incoming.expireIfNeeded(now),
                    accepted = entry.accepted?.expireIfNeeded(now),
                )
            },
        )
        orders.forEach { received ->
            var candidate = received.copy(calculation = received.calculationFacts()).let { order ->
                if (order.details?.expired(now) == true) order.copy(route = emptyList(), details = null) else order
            }
            val existing = snapshot.orders.firstOrNull { it.incoming.id == candidate.id }
            val incoming = existing?.incoming
            if (incoming != null) {
                require(incoming.source == candidate.source) {
                    "Идентификатор заказа уже используется другим источником"
                }
                // Older revisions are ignored. An equal revision continues to the checks below.
                if (candidate.revision < incoming.revision) return@forEach
                val oldStart = incoming.calculationFacts()?.startedAt
                val newStart = candidate.calculationFacts()?.startedAt
                // Stored details are restored only when timestamps and status match and the start
                // times agree or one is unknown. For example, a stored start of 100 and an unknown
                // new start still restore.
                if (candidate.details == null && incoming.details != null &&
                    candidate.receivedAt == incoming.receivedAt &&
                    candidate.completedAt == incoming.completedAt &&
                    candidate.status == incoming.status &&
                    (oldStart == null || newStart == null || oldStart == newStart)
                ) {
                    // A resend without details keeps the stored route and details.
                    candidate = candidate.copy(
                        route = incoming.route,
                        details = incoming.details,
                    )
                }
                if (candidate.revision == incoming.revision) {
                    // An identical resend changes nothing, and the entry keeps its place in the
                    // list.
                    if (candidate == incoming) return@forEach
                    // merged fills the stored order's null fields from the candidate. It is used
                    // only for the check, because the candidate itself replaces the stored order
                    // below.
                    val merged = incoming.copy(
                        aggregator = incoming.aggregator ?: candidate.aggregator,
                        park = incoming.park ?: candidate.park,
                        meters = incoming.meters ?: candidate.meters,
                        calculation = incoming.calculation ?: candidate.calculation,
                    )
                    // Only yandex_fleet may resend a revision with other data, and only with the same financial value.
                    require(
                        candidate.source == "yandex_fleet" &&
                            candidate.financialValue() == merged.financialValue(),
                    ) { "Источник изменил заказ без новой версии" }
                }
            }
            // Only the incoming order is replaced. Acceptance, shift link, energy prices and the
            // manual flag come from the existing entry, or from defaults for a new order.
            val entry = OrderEntry(
                incoming = candidate,
                accepted = existing?.accepted,
                shiftId = existing?.shiftId,
                energyPrices = existing?.energyPrices,
                manualAssignment = existing?.manualAssignment ?: false,
            )
            // Removing by id and appending moves an updated order to the end of the list.
            snapshot = snapshot.copy(
                orders = snapshot.orders.filter { it.incoming.id != candidate.id } + entry,
            )
        }
        return if (reconcile) AutomaticUpdates.reconcile(snapshot, now) else snapshot
    }

    fun preview(state: ProductSnapshot, orderId: String, now: Long): OrderPreview? {
        // Unknown ids and entries that are not pending give no preview.
        val entry = state.orders.firstOrNull { it.incoming.id == orderId && it.pending } ?: return null
        val trip = try {
            entry.incoming.tripOrNull()
        } catch (e: IllegalArgumentException) {
            null
        } ?: return null
        // An entry already tied to a shift is checked only against that shift.
        val candidates = state.shifts.filter { shift ->
            (entry.shiftId == null || shift.id == entry.shiftId) && fits(shift, trip, now)
        }
        // No fitting shift, or more than one, gives no preview, so the assignment is never
        // ambiguous.
        if (candidates.size != 1) return null
        val before = candidates.single()
        val pricedTrip = priced(state, before, trip)
        // Any trip with the same id is replaced. Sorting by receivedAt and then id keeps equal
        // timestamps in a fixed order.
        val replaced = (before.trips.filterNot { it.id == trip.id } + pricedTrip)
            .sortedWith(compareBy<Trip> { it.receivedAt }.thenBy { it.id })
        val afterDraft = before.copy(trips = replaced).let {
            // If the trip changes the total meters, the shift's end is cleared.
            if (it.totalMeters() == before.totalMeters()) it else it.copy(endedAt = null)
        }
        val fundBefore = MaintenanceFund.calculate(state)
        // The fund is recalculated over the whole state. The after shift is taken from the fund
        // result, so it includes the fund's changes.
        val afterState = state.copy(shifts = state.shifts.map { if (it.id == before.id) afterDraft else it })
        val fundAfter = MaintenanceFund.calculate(afterState)
        return OrderPreview(
            entry = entry,
            before = before,
            after = fundAfter.shifts.single { it.id == before.id },
            fundBefore = fundBefore,
            fundAfter = fundAfter,
        )
    }

    /**
     * Prices of a trip already in the shift are kept. A new trip uses the order's stored energy
     * prices, or the prices at its receive time. An existing trip without energy prices gets them
     * built from its effective fuel and electricity prices.
     */
    internal fun priced(state: ProductSnapshot, before: Shift, trip: Trip): Trip {
        val existing = before.trips.firstOrNull { it.id == trip.id }
        val fuel = existing?.fuelPrice ?: before.config.fuelPrice
        val power = existing?.electricityPrice ?: before.config.electricityPrice
        return trip.copy(
            fuelPrice = fuel,
            electricityPrice = power,
            energyPrices = existing?.energyPrices
                ?: if (existing == null) {
                    state.orders.firstOrNull { it.incoming.id == trip.id }?.energyPrices
                        ?: state.pricesAt(trip.receivedAt, before.config)
                } else {
                    EnergyPrices(fuel.toBigDecimal(), power.toBigDecimal())
                },
        )
    }

    fun apply(state: ProductSnapshot, preview: OrderPreview, now: Long): ProductSnapshot {
        // Pending shift bonuses must be applied before any single order.
        require(ShiftBonuses.pending(state, preview.before.id).isEmpty()) {
            "Примените общий набор обновлений смены"
        }
        // Recomputing the preview and requiring equality rejects a preview made before any change
        // to the state.
        require(OrderImport.preview(state, preview.entry.incoming.id, now) == preview) {
            "Данные изменились. Откройте предпросмотр заново"
        }
        val shifts = preview.fundAfter?.shifts
            ?: state.shifts.map { if (it.id == preview.before.id) preview.after else it }
        return state.copy(
            shifts = shifts,
            orders = state.orders.map {
                if (it.incoming.id == preview.entry.incoming.id) {
                    // The current incoming order becomes the accepted one, and the manual flag is
                    // cleared.
                    it.copy(accepted = it.incoming, shiftId = preview.before.id, manualAssignment = false)
                } else {
                    it
                }
            },
        )
    }

    internal fun fits(shift: Shift, trip: Trip, now: Long): Boolean =
        fitsInterval(shift, trip.id, trip.receivedAt, trip.completedAt, now)

    internal fun fitsInterval(shift: Shift, id: String, startAt: Long, endAt: Long, now: Long): Boolean {
        if (shift.standalone) return false
        // An open shift is treated as ending now.
        val shiftEnd = shift.endedAt ?: now
        // The trip must start at or after the shift start and be finished by now. The retained
        // last order only has to start before the shift end. For example, with the shift ended at
        // 100, an order from 90 to 120 fits only this way.
        return startAt >= shift.startedAt &&
            endAt <= now &&
            (
                (shift.retainLastOrder && shift.lastOrderId == id && startAt < shiftEnd) ||
                    endAt <= shiftEnd
                ) &&
            shift.pauses.none {
                val endExclusive = it.end
                // A pause whose end is not after its start never blocks a trip.
                if (endExclusive != null && endExclusive <= it.start) {
                    false
                } else {
                    // An open pause counts as ending just after the later of now and its start.
                    overlaps(startAt, endAt, it.start, endExclusive ?: now.coerceAtLeast(it.start) + 1)
                }
            } &&
            shift.trips.all { it.id == id || !overlaps(startAt, endAt, it.receivedAt, it.completedAt) }
    }

    /**
     * Intervals are half-open, so 10 to 20 and 20 to 30 do not overlap. A zero-length interval is
     * a point: it overlaps a range containing it, or another point only if both are equal.
     */
    private fun overlaps(startA: Long, endA: Long, startB: Long, endB: Long): Boolean =
        when {
            startB == endB && startA == endA -> startB == startA
            startA == endA -> startA in startB until endB
            startB == endB -> startB in startA until endA
            else -> startA < endB && endA > startB
        }
}
