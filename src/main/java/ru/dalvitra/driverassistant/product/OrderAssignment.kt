/*
 * Validates and commits the assignment of unassigned incoming orders to a new past shift or to an
 * existing shift. `available` lists the free orders. `preview` checks an `AssignmentRequest`
 * against the snapshot: bounds, pauses, odometers, overlaps with other shifts, trips and pauses,
 * and insurance. It then builds the resulting shift, order list and maintenance fund without
 * changing the snapshot. `apply` rebuilds that preview from the current snapshot and writes it
 * back only if it is unchanged, so `preview` must come first. The private `fits` and `overlap`
 * helpers supply the interval tests.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

object OrderAssignment {
    /**
     * Uses `UnifiedPresentation` when a unified view exists, otherwise orders with neither a shift
     * nor an accepted value. Sorting puts orders without `receivedAt` last and breaks ties by id:
     * received 100/null/100 with ids b/x/a gives a, b, x.
     */
    fun available(state: ProductSnapshot): List<OrderEntry> = (
        if (state.unified != null) UnifiedPresentation.unassignedOrders(state)
        else state.orders.filter { it.shiftId == null && it.accepted == null }
        ).sortedWith(compareBy<OrderEntry> { it.incoming.receivedAt ?: Long.MAX_VALUE }.thenBy { it.incoming.id })

    fun preview(state: ProductSnapshot, request: AssignmentRequest, now: Long): AssignmentPreview {
        // An empty selection is accepted only when editing a closed shift or when some pending
        // order already targets the requested shift.
        require(
            request.editClosed || request.selected.isNotEmpty() ||
                (request.targetId != null && state.orders.any { it.pending && ShiftUpdates.target(state, it, now) == request.targetId })
        ) { "Выберите поездки" }
        val config = requireNotNull(state.config)
        // A historical insurance entry swaps in the config valid at the shift start; `base`
        // carries that config into the ledger and reconcile calls below.
        val source = request.historicalInsurance?.let { InsuranceLedger.historical(config, request.start, it) } ?: config
        val base = state.copy(config = source)
        // `singleOrNull` yields null for both a missing and a duplicated id, so either case
        // throws.
        val target = request.targetId?.let { id -> state.shifts.singleOrNull { it.id == id } ?: throw IllegalArgumentException("Смена не найдена") }
        // Assigning trips to a standalone shift turns it into a park shift
        val convert = target != null && target.standalone && request.selected.isNotEmpty()
        require(!convert || request.convertStandalone) { "Подтвердите перевод смены в режим парка" }
        // `&&` binds tighter than `||`: in edit mode the target must exist, be closed, and have
        // nothing selected.
        require(!request.editClosed || target?.endedAt != null && request.selected.isEmpty()) { "Редактирование доступно только для завершённой смены" }
        val end = request.end
        // A zero-length shift (end equal to start) passes; no bound may lie in the future.
        require(request.start in 0..now && (end == null || end in request.start..now)) { "Проверьте начало и конец смены" }
        require(request.rent in 0..100_000_000L) { "Проверьте аренду" }
        // Upper limit for pauses and order completion; for an active shift this is the current
        // time.
        val pauseUpper = request.end ?: now
        if (target == null) {
            // Without a target only a finished past shift can be created, and its id must be
            // unused.
            require(request.end != null && state.shifts.none { it.id == request.newId }) { "Новая прошлая смена должна иметь конец и новый идентификатор" }
            require(request.settingsConfirmed) { "Проверьте текущие настройки: полная история настроек отсутствует" }
        } else {
            require((request.end == null) == (target.endedAt == null)) { "Состояние смены нельзя менять распределением" }
            // Outside edit mode bounds may only widen: target 1000..2000 accepts 900..2100 but
            // rejects 1100..2000.
            require(
                request.editClosed ||
                    request.start <= target.startedAt && (target.endedAt == null || pauseUpper >= target.endedAt)
            ) { "При распределении границы можно только расширять" }
        }
        // Sorting by start lets the overlap check below compare neighbours only.
        val pauses = request.pauses.sortedBy { it.start }
        require(pauses.all { it.start >= request.start && it.start <= pauseUpper && (it.end == null || it.start <= it.end && it.end <= pauseUpper) }) { "Пауза выходит за границы смены" }
        // An open pause counts as running forever, so any later pause overlaps it; touching pauses
        // (a.end == b.start) pass.
        require(pauses.zipWithNext().none { (a, b) -> (a.end ?: Long.MAX_VALUE) > b.start }) { "Паузы пересекаются" }
        // Exactly one open pause is required when the target is paused, none otherwise, including
        // for new shifts.
        require(pauses.count { it.end == null } == if (target?.paused == true) 1 else 0) { "Сохраните текущее состояние паузы" }
        // A null odometer passes because the safe call yields null, which is not false.
        require(request.startOdometer?.let { it in 0 until 10_000_000L } != false)
        require(request.endOdometer?.let { it in 0 until 10_000_000L } != false)
        require(request.startOdometer == null || request.endOdometer == null || request.endOdometer >= request.startOdometer) { "Конечный одометр меньше начального" }
        require(request.end != null || request.endOdometer == null) { "У активной смены нет конечного одометра" }
        // Open-ended shifts and requests are treated as running to `Long.MAX_VALUE`; the target
        // itself is skipped.
        require(
            state.shifts.all {
                it.id == target?.id || !overlap(request.start, request.end ?: Long.MAX_VALUE, it.startedAt, it.endedAt ?: Long.MAX_VALUE)
            }
        ) { "Границы пересекают другую смену" }
        val free = available(state)
        // Rejects selections that another change already took out of the free list.
        require(request.selected.all { id -> free.any { it.incoming.id == id } }) { "Выбранные поездки уже распределены или изменены" }
        // Besides explicit picks, any free order lying wholly inside start..pauseUpper is taken
        // along, as are pending orders already on the target.
        val candidates = free.filter { row ->
            row.incoming.id in request.selected || row.incoming.receivedAt != null && row.incoming.completedAt != null &&
                row.incoming.receivedAt >= request.start && row.incoming.completedAt <= pauseUpper
        } + state.orders.filter { target != null && it.pending && it.shiftId == target.id }
        val sameBounds = target != null && target.startedAt == request.start && target.endedAt == request.end
        // Orders that are still running at the shift end
        val crossing = candidates.filter {
            val receivedAt = it.incoming.receivedAt
            val completedAt = it.incoming.completedAt
            !request.editClosed && receivedAt != null && receivedAt < pauseUpper && completedAt != null && completedAt > pauseUpper
        }
        // At most one crossing order is allowed, it must come from `yandex_fleet`, and the shift
        // must be closed.
        require(crossing.size <= 1 && crossing.all { it.incoming.source == "yandex_fleet" && request.end != null }) { "Выбранная поездка вне границ смены" }
        // The target's previous last order survives only when both bounds are unchanged.
        val lastOrder = crossing.singleOrNull()?.incoming?.id ?: target?.takeIf { sameBounds }?.lastOrderId
        // Interval template used for fit checks; `standalone` and `reportedIncome` are reset for
        // new or converted shifts.
        val preliminary = (target ?: Shift.start(request.newId, request.start, request.startOdometer, source)).copy(
            startedAt = request.start,
            endedAt = request.end,
            pauses = pauses,
            bonuses = emptyList(),
            standalone = if (convert || target == null) false else target.standalone,
            reportedIncome = if (convert || target == null) null else target.reportedIncome,
            retainLastOrder = lastOrder != null || sameBounds && target != null && target.retainLastOrder,
            lastOrderId = lastOrder
        )
        // Trips are removed so fit checks test only the bounds and pauses.
        val noTrips = preliminary.copy(trips = emptyList())
        val candidateIds = candidates.map { it.incoming.id }.toSet()
        // Existing target trips not among the candidates are merged back in as incoming orders,
        // sorted like `available`.
        val selectedOrders = ((target?.trips ?: emptyList()).filter { it.id !in candidateIds }.map { IncomingOrder.fromTrip(it) } + candidates.map { it.incoming })
            .sortedWith(compareBy<IncomingOrder> { it.receivedAt ?: Long.MAX_VALUE }.thenBy { it.id })
        require(candidates.all { OrderAttribution.terminal(it.incoming, now) }) { "Заказ ещё не завершён или время не получено" }
        // Target trips whose accepted candidate no longer yields a trip; in edit mode they join
        // the removal check.
        val reopened = (target?.trips ?: emptyList()).filter { trip ->
            candidates.any { it.incoming.id == trip.id && it.accepted != null && it.incoming.tripOrNull() == null }
        }.map { IncomingOrder.fromTrip(it) }
        // When editing a closed shift, orders outside the new bounds are moved out of it
        val beyond = if (request.editClosed) (selectedOrders + reopened).filter { !fits(noTrips, it, now) }.map { it.id }.toSet() else emptySet()
        val inside = selectedOrders.filter { it.id !in beyond }
        require(inside.all { fits(noTrips, it, now) }) { "Выбранная поездка вне границ смены или пересекает паузу" }
        // The `!!` is reached only after `fits` above has required both times on every order in
        // `inside`.
        require(inside.zipWithNext().none { (a, b) -> OrderAttribution.overlap(a.receivedAt!!, a.completedAt!!, b.receivedAt!!, b.completedAt!!) }) { "Поездки пересекаются" }
        require(
            inside.all { order ->
                val completedAt = order.completedAt!!
                // An order ending after `pauseUpper` (the crossing one) must not overlap any other
                // shift in that tail; open shifts end at `now`.
                completedAt <= pauseUpper || state.shifts.all { other -> other.id == target?.id || !OrderAttribution.overlap(pauseUpper, completedAt, other.startedAt, other.endedAt ?: now) }
            }
        ) { "Поездка пересекает другую смену" }
        // Accepted orders on an existing shift are priced via `OrderImport`. Others get the
        // target's or source config prices, with energy prices taken from the entry or from the
        // time received. Entries without a trip are dropped.
        val tripTargets = candidates.filter { it.incoming.id !in beyond }.mapNotNull { entry ->
            val trip = entry.incoming.tripOrNull() ?: return@mapNotNull null
            if (target != null && entry.accepted != null) {
                OrderImport.priced(state, target, trip)
            } else {
                val prices = target?.config ?: source
                trip.copy(
                    fuelPrice = prices.fuelPrice,
                    electricityPrice = prices.electricityPrice,
                    energyPrices = entry.energyPrices ?: state.pricesAt(trip.receivedAt, prices)
                )
            }
        }
        val tripIds = tripTargets.map { it.id }.toSet()
        // Repriced trips replace target trips with the same id, then everything is ordered by
        // received time and id.
        val trips = ((target?.trips ?: emptyList()).filter { it.id !in tripIds } + tripTargets).sortedWith(compareBy<Trip> { it.receivedAt }.thenBy { it.id })
        // Trips leaving the shift; they become or rejoin order entries below.
        val replace = trips.filter { it.id in beyond }
        val replaceIds = replace.map { it.id }.toSet()
        val stayTrips = trips.filter { it.id !in replaceIds }
        require(stayTrips.all { OrderImport.fitsInterval(noTrips, it.id, it.receivedAt, it.completedAt, now) }) { "Принятая поездка вне границ смены" }
        val withTrips = preliminary.copy(trips = stayTrips)
        // Unaccepted candidates must also clear the accepted trips kept in the shift, not just the
        // bounds.
        require(
            candidates.filter { it.accepted == null && it.incoming.id !in beyond }.all {
                OrderImport.fitsInterval(withTrips, it.incoming.id, it.incoming.receivedAt!!, it.incoming.completedAt!!, now)
            }
        ) { "Поездка пересекает принятый заказ" }
        require(stayTrips.map { it.id }.distinct().size == stayTrips.size) { "Поездка уже есть в смене" }
        // An open pause is extended to `Long.MAX_VALUE`, so any later trip collides with it.
        require(stayTrips.all { trip -> pauses.all { pause -> pause.end != null && pause.end <= pause.start || !overlap(trip.receivedAt, trip.completedAt, pause.start, pause.end ?: Long.MAX_VALUE) } }) { "Поездка пересекает паузу. Исправьте паузу явно" }
        // The extra clause is needed because `overlap` returns false for two zero-length trips at
        // the same instant: 500..500 twice tests 500 in 500..<500.
        require(stayTrips.zipWithNext().none { (a, b) -> overlap(a.receivedAt, a.completedAt, b.receivedAt, b.completedAt) || a.receivedAt == a.completedAt && b.receivedAt == b.completedAt && a.receivedAt == b.receivedAt }) { "Поездки пересекаются" }
        val insurance = InsuranceLedger.knownSetting(source, request.start)
            ?: throw IllegalArgumentException("Для этой даты нет истории страховки. Укажите период и стоимость")
        val previousInsurance = target?.let { InsuranceLedger.knownSetting(config, it.startedAt) }
        // Always true for new shifts. For existing ones it is true only when the start moves and
        // the insurance period or amount differs from the setting at the old start. It is also
        // true when a monthly period lands in a different month than `insuranceMonth`.
        val insuranceChange = target == null || target.startedAt != request.start && (
            insurance.period != previousInsurance?.period || insurance.amount != previousInsurance?.amount ||
                insurance.period == "monthly" && InsuranceLedger.month(request.start, source.zone).toString() != target.insuranceMonth
            )
        // Built independently of `preliminary`, so its bonuses and standalone fields start from
        // the original shift.
        val started = target ?: Shift.start(request.newId, request.start, request.startOdometer, source)
        // On conversion, the manual rent flag follows whether daily costs exist; the manual
        // insurance flag additionally needs no insurance month.
        var collection = if (convert) started.copy(
            standalone = false,
            reportedIncome = null,
            manualDailyRent = started.dailyCosts != null,
            manualDailyInsurance = started.dailyCosts != null && started.insuranceMonth == null
        ) else started
        // `yandex_fleet` bonuses are kept as they are; others must have been accrued within the
        // new bounds.
        collection = collection.copy(
            bonuses = collection.bonuses.filter { it.source == "yandex_fleet" || it.accruedAt!! >= request.start && (request.end == null || it.accruedAt <= request.end) }
        )
        // The shift is removed from the snapshot passed to the ledger so its old copy is not
        // counted against the new one.
        if (insuranceChange) collection = InsuranceLedger.begin(
            base.copy(shifts = state.shifts.filterNot { it.id == collection.id }),
            collection.copy(startedAt = request.start, endedAt = request.end),
            now
        )
        // The amount must be non-negative, at most 100_000_000 and divisible by 100.
        // `insuranceExact` keeps the raw amount only for shifts tied to an insurance month.
        request.insuranceAmount?.let { amount ->
            require(
                amount >= BigDecimal.ZERO && amount <= BigDecimal.valueOf(100_000_000L) &&
                    amount.remainder(BigDecimal.valueOf(100)).signum() == 0
            ) { "Доля страховки: введите целые рубли от 0 до 1 000 000" }
            collection = collection.copy(
                insurance = kopecks(amount),
                insuranceExact = if (collection.insuranceMonth != null) amount else null
            )
        }
        val updated = collection.copy(
            startedAt = request.start,
            endedAt = request.end,
            startOdometer = request.startOdometer,
            endOdometer = request.endOdometer,
            pauses = pauses,
            trips = stayTrips,
            rent = request.rent,
            retainLastOrder = lastOrder != null || target != null && target.retainLastOrder && sameBounds,
            lastOrderId = lastOrder
        )
        // A manual rent is passed only when an existing shift's rent actually changed.
        val withCosts = DailyShiftCosts.withManualAmounts(
            updated,
            if (target != null && request.rent != target.rent) request.rent else null,
            request.insuranceAmount?.let { kopecks(it) }
        )
        // Daily costs are cleared whenever total meters differ from the shift before the request
        // fields were applied.
        var result = if (withCosts.totalMeters() != collection.totalMeters()) withCosts.copy(dailyCosts = null) else withCosts
        // Closing prices are recorded only for a new shift or a moved end, priced at the closing
        // moment.
        if (request.end != null && (target == null || target.endedAt != request.end)) {
            result = result.copy(closingEnergyPrices = state.pricesAt(pauseUpper, result.config))
        }
        InsuranceLedger.validate(base, result)
        // Trips leaving the shift without an order entry get one, so they reappear as free orders.
        val created = replace.filter { trip -> state.orders.none { it.incoming.id == trip.id } }.map { OrderEntry(IncomingOrder.fromTrip(it)) }
        val nextOrders = (state.orders + created).map { order ->
            val previousTrip = replace.firstOrNull { it.id == order.incoming.id }
            when {
                // Detached orders keep energy prices from the departing trip, then from the order,
                // and finally from its fuel and electricity prices or the target config.
                order.incoming.id in beyond -> order.copy(
                    accepted = null,
                    shiftId = null,
                    energyPrices = previousTrip?.energyPrices ?: order.energyPrices ?: EnergyPrices(
                        BigDecimal.valueOf(previousTrip?.fuelPrice ?: target!!.config.fuelPrice),
                        BigDecimal.valueOf(previousTrip?.electricityPrice ?: target!!.config.electricityPrice)
                    )
                )
                // Attached orders are marked accepted only when the incoming data yields a trip;
                // missing prices are looked up at receipt time or the shift start.
                candidates.any { it.incoming.id == order.incoming.id } -> order.copy(
                    accepted = if (order.incoming.tripOrNull() != null) order.incoming else order.accepted,
                    shiftId = result.id,
                    energyPrices = order.energyPrices ?: state.pricesAt(order.incoming.receivedAt ?: request.start, result.config),
                    manualAssignment = false
                )
                else -> order
            }
        }
        // The new shift replaces its old copy in the base snapshot before daily costs are
        // reconciled.
        val afterState = DailyShiftCosts.reconcile(base.copy(shifts = state.shifts.filterNot { it.id == result.id } + result, orders = nextOrders), now)
        // Pending bonuses force an update preview, which must be complete.
        val updates = if (ShiftBonuses.pending(afterState, result.id).isNotEmpty()) ShiftUpdates.preview(afterState, result.id, now)
            .also { require(it.after != null) { "Сначала дождитесь полных данных всех обновлений смены" } } else null
        val matrixSource = updates?.fund ?: MaintenanceFund.calculate(afterState)
        // Drafts and notices are dropped so `apply` can compare snapshots while ignoring them.
        val memory = state.copy(drafts = emptyMap(), notices = emptyList())
        // `single` throws if the fund lost or duplicated the shift; order results include the
        // bonus updates when present.
        return AssignmentPreview(
            memory,
            request,
            target,
            matrixSource.shifts.single { it.id == result.id },
            candidates,
            matrixSource,
            now,
            source,
            updates,
            replace,
            updates?.let { ShiftUpdates.apply(it.source, it) }?.orders ?: nextOrders
        )
    }

    /**
     * Rebuilds the preview from the current snapshot with the same request and time and requires
     * it to equal the one given, otherwise the caller must preview again. Shifts are stored newest
     * first, `outside` comes from the bonus updates when present, and `LastOrder.releaseMoved`
     * runs last.
     */
    fun apply(state: ProductSnapshot, preview: AssignmentPreview): ProductSnapshot {
        val memory = state.copy(drafts = emptyMap(), notices = emptyList())
        require(memory == preview.source && this.preview(state, preview.request, preview.now) == preview) { "Данные изменились. Откройте предпросмотр заново" }
        val bonusState = preview.bonusUpdates?.let { ShiftUpdates.apply(it.source, it) } ?: state
        return LastOrder.releaseMoved(
            state.copy(
                config = preview.configAfter,
                shifts = preview.fund.shifts.sortedByDescending { it.startedAt },
                orders = preview.ordersAfter,
                outside = bonusState.outside
            )
        )
    }

    /**
     * Missing received or completed times throw `IllegalArgumentException` before any interval
     * check.
     */
    private fun fits(shift: Shift, order: IncomingOrder, now: Long) =
        OrderImport.fitsInterval(shift, order.id, requireNotNull(order.receivedAt), requireNotNull(order.completedAt), now)

    // Zero-length intervals count as overlapping when their point lies inside the other interval
    private fun overlap(s1: Long, e1: Long, s2: Long, e2: Long) = if (s1 == e1) s1 in s2..<e2 else if (s2 == e2) s2 in s1..<e1 else s1 < e2 && s2 < e1
}
