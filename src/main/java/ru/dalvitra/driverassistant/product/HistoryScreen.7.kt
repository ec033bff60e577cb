package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import java.math.RoundingMode

@Composable
fun ShiftEventRow(
    event: ShiftEvent,
    zone: String,
    trip: (String) -> Unit,
    expense: (String) -> Unit,
    bonus: (String) -> Unit
) {
    // An event without a timestamp still renders, with a placeholder in place of the time.
    val time = event.at?.let { date(it, zone) } ?: "Время не указано"
    when (event) {
        is ShiftEvent.Order -> {
            val order = event.value
            // The route prefix appears only for a non-empty route: ["A", "B"] gives "A → B ·
            // Начислено …".
            LedgerRow(
                if (order.cancelled) "Отменённый заказ" else "Поездка",
                (order.route.takeIf { it.isNotEmpty() }?.joinToString(" → ")?.plus(" · ") ?: "") +
                    "Начислено ${money(order.gross)}",
                "${money(order.onHand())} на руки",
                time,
                Color(0xFF30D158)
            ) { trip(order.id) }
        }
        is ShiftEvent.PartialOrder -> {
            val order = event.value
            // Partial orders may lack gross or on-hand amounts, and each unknown one shows as "—".
            LedgerRow(
                if (order.status == "cancelled") "Отменённый заказ" else "Поездка",
                (order.route.takeIf { it.isNotEmpty() }?.joinToString(" → ")?.plus(" · ") ?: "") +
                    "Начислено ${order.gross?.let(::money) ?: "—"}",
                order.knownOnHand()?.let(::money) ?: "—",
                time,
                positive
            ) { trip(order.id) }
        }
        is ShiftEvent.Bonus -> {
            val operation = event.value
            // Fleet operations take their colour from the sign of the exact gross, so a deduction
            // is drawn as negative.
            if (operation.source == "yandex_fleet") {
                LedgerRow(
                    operation.title,
                    "Яндекс Про",
                    signedOperationMoney(operation.knownOnHand()),
                    time,
                    if (operation.exactGross().signum() < 0) negative else positive
                ) { bonus(operation.id) }
            } else {
                // requireNotNull throws if onHand() is null, so a non-fleet bonus needs a known
                // on-hand amount.
                LedgerRow(
                    "Бонус смены",
                    if (operation.includedInOrder == true) "Уже включён в заказ" else "Начислено ${money(operation.amount)}",
                    "${money(requireNotNull(operation.onHand()))} на руки",
                    time,
                    Color(0xFF30D158)
                ) { bonus(operation.id) }
            }
        }
        is ShiftEvent.Payment -> {
            val payment = event.value
            // Quantity is rounded half-up to two places and printed without trailing zeros or an
            // exponent: 12.345 gives "12.35", 40.00 gives "40".
            val description = payment.energy?.let { "Оплата · ${it.quantity.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()} ${if (it.kind == "fuel") "л" else "кВт⋅ч"}" } ?: paymentDescription(payment)
            // The comment is appended only when it is non-blank and differs from the description,
            // so it never shows twice.
            LedgerRow(
                payment.label(),
                description + if (payment.comment.isNotBlank() && payment.comment != description) " · ${payment.comment}" else "",
                "−${money(payment.paymentAmount())}",
                time,
                Color(0xFFFF453A)
            ) { expense(payment.id) }
        }
        is ShiftEvent.Income -> {
            val income = event.value
            // Incomes reuse the expense callback, and the "income:" prefix keeps their ids apart
            // from payment ids.
            LedgerRow(
                income.category,
                income.comment.ifBlank { "Добавлено вручную" },
                "+${money(income.amount)}",
                time,
                positive
            ) { expense("income:${income.id}") }
        }
    }
}

private fun setSearchText(state: MutableState<String>, later: String) {
    state.value = later
}
private fun setFilterText(state: MutableState<String>, later: String) {
    state.value = later
}
private fun DayShiftCard_isExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun DayShiftCard_setExpanded(state: MutableState<Boolean>, next: Boolean) { state.value = next }

// Collapses the card before passing the click on.
private fun DayShiftCard_collapse(onToggle: () -> Unit, state: MutableState<Boolean>) {
    DayShiftCard_setExpanded(state, false)
    onToggle()
}
