package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode

/** Consolidated totals over a set of shifts or driver-days. */
data class AnalyticsTotals(
    val shifts: List<Shift>,
    val onHand: BigDecimal,
    val costs: BigDecimal,
    val outside: OutsideTotals,
    val incomplete: Boolean,
    val expenses: Map<String, BigDecimal>,
    val clean: BigDecimal,
    val incomeIncomplete: Boolean = false,
    val incomeKnown: Boolean = true,
    val costsPreliminary: Boolean = false,
    val financesById: Map<String, ShiftFinance> = emptyMap(),
    val knownMeters: Long? = null,
    val dayCount: Int? = null,
    val dayWorkMillis: Long? = null,
    val unknownExpenses: Set<String> = emptySet(),
    val incompleteExpenses: Set<String> = emptySet(),
) {
    /**
     * Shifts without endedAt are left out, so open shifts never count toward best or the per-shift
     * average.
     */
    val closed: List<Shift> get() = shifts.filter { it.endedAt != null }

    /** Undefined for day aggregates and for an income that is not fully known. */
    val best: Shift?
        get() = if (dayCount != null || !incomeKnown || incomeIncomplete) null else closed.maxByOrNull {
            // Prefer the shift's settled finance, fall back to the shift's own on-hand amount.
            financesById[it.id]?.onHand ?: BigDecimal.valueOf(it.onHand())
        }

    /**
     * When dayCount is set this averages per day over the total on hand, otherwise per closed
     * shift. It is null while income is unknown or incomplete, or when there is nothing to divide
     * by.
     */
    val average: BigDecimal?
        get() =
            if (dayCount != null) {
                // Average per day over the total on hand.
                if (dayCount <= 0 || !incomeKnown || incomeIncomplete) {
                    null
                } else {
                    // A fixed scale of 12 with HALF_UP stops BigDecimal from throwing on quotients
                    // that never terminate, e.g. 10 over 3 days gives 3.333333333333.
                    onHand.divide(BigDecimal.valueOf(dayCount.toLong()), 12, RoundingMode.HALF_UP)
                }
            } else if (!incomeKnown || incomeIncomplete || closed.isEmpty()) null else closed.fold(BigDecimal.ZERO) { sum, shift ->
                sum.add(financesById[shift.id]?.onHand ?: BigDecimal.valueOf(shift.onHand()))
            }.divide(
                BigDecimal.valueOf(closed.size.toLong()),
                12,
                RoundingMode.HALF_UP,
            )
}
