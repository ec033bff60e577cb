/*
 * Replays a maintenance reserve in time order: each shift's end adds its projected maintenance
 * share, and each ТО expense draws from the balance up to what remains. The result holds the final
 * balance, how much of each payment the reserve covered, and the maintenance accrued by still-open
 * shifts. Preview reruns that replay on a copy with one payment replaced or removed. Apply returns
 * the previewed shifts only if a preview recomputed from the current state is identical.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

object MaintenanceFund {
    fun calculate(state: ProductSnapshot): MaintenanceBalance {
        // A missing config starts the reserve at zero.
        var balance = BigDecimal.valueOf(state.config?.initialMaintenanceReserve ?: 0L)
        val paid = mutableMapOf<Pair<String, String>, BigDecimal>()
        // Accruals at shift end come before maintenance payments made at the same moment
        val history = state.shifts.flatMap { shift ->
            listOfNotNull(shift.endedAt?.let { Event(it, shift, null) }) +
                shift.expenses.filter { it.category == "ТО" }.map { Event(it.createdAt, shift, it) }
        }.sortedWith(compareBy<Event> { it.time }.thenBy { if (it.payment == null) 0 else 1 }.thenBy { it.shift.id }.thenBy { it.payment?.id.orEmpty() })

        history.forEach { event ->
            val payment = event.payment
            if (payment == null) {
                // Accrual is projected at the shift's end time.
                balance += ShiftProjection.calculate(state, event.shift, event.time).finance.maintenance
            } else {
                // A payment takes the smaller of balance and amount; for example, a balance of 300
                // and a payment of 500 cover 300 and leave 0.
                val piece = balance.min(BigDecimal.valueOf(payment.amount))
                paid[event.shift.id to payment.id] = piece
                balance -= piece
            }
        }

        // Every ТО expense produced an event above, so getValue finds its key.
        val projectedShifts = state.shifts.map { shift ->
            shift.copy(expenses = shift.expenses.map { expense ->
                if (expense.category == "ТО") expense.copy(maintenanceCovered = paid.getValue(shift.id to expense.id))
                else expense
            })
        }
        // Open shifts are projected to their last completed trip, or to their start if they have
        // no trips. This sum is reported apart from the balance.
        val accrued = state.shifts.filter { it.endedAt == null }.fold(BigDecimal.ZERO) { total, shift ->
            total + ShiftProjection.calculate(state, shift, shift.trips.maxOfOrNull { it.completedAt } ?: shift.startedAt).finance.maintenance
        }
        return MaintenanceBalance(balance, accrued, projectedShifts)
    }

    private data class Event(val time: Long, val shift: Shift, val payment: Expense?)

    fun preview(state: ProductSnapshot, shiftId: String, expenseId: String, payment: Expense?): MaintenancePreview {
        /**
         * single throws if shiftId matches no shift or more than one.
         */
        val current = state.shifts.single { it.id == shiftId }
        val selected = state.shifts.flatMap { it.expenses }.firstOrNull { it.id == expenseId }
        require(selected == null || selected.category == "ТО") { "Выберите оплату ТО" }
        require(payment != null || selected != null) { "Оплата не найдена" }
        require(payment == null || payment.id == expenseId && payment.category == "ТО" && payment.energy == null)

        /**
         * A null payment removes the expense.
         */
        val changedShift = current.copy(expenses = current.expenses.filterNot { it.id == expenseId } + listOfNotNull(payment))
        /**
         * The expense id is also removed from every other shift, so a payment can move between
         * shifts.
         */
        val changedState = state.copy(shifts = state.shifts.map { if (it.id == shiftId) changedShift else it.copy(expenses = it.expenses.filterNot { old -> old.id == expenseId }) })
        val before = calculate(state)
        val after = calculate(changedState)
        return MaintenancePreview(
            source = state.copy(drafts = emptyMap()),
            shiftId = shiftId,
            expenseId = expenseId,
            payment = payment,
            after = after.shifts,
            balanceBefore = before.available,
            balanceAfter = after.available
        )
    }

    fun apply(state: ProductSnapshot, preview: MaintenancePreview): List<Shift> {
        // Drafts are ignored, but any other change in state since the preview gives a different
        // recomputed preview and is rejected.
        require(state.copy(drafts = emptyMap()) == preview.source && preview(state, preview.shiftId, preview.expenseId, preview.payment) == preview) {
            "Данные изменились. Откройте предпросмотр заново"
        }
        return preview.after
    }
}
