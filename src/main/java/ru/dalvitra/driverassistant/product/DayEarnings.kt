/*
 * DayEarnings combines one day's work records, income, rent and dated costs, plus an optional
 * unified day and legacy totals, into derived money and time figures. When unified is present, its
 * known income and cost amounts replace the figures built from the separate records. Legacy totals
 * are added on top of the current part, and hasCurrent false drops the current part entirely. Net
 * and net per hour are null when income cannot be determined. The preliminary flags mark results
 * that rest on incomplete or estimated inputs.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.BigDecimal.ZERO
import java.math.RoundingMode
import java.time.LocalDate

data class DayEarnings(
    val day: LocalDate,
    val work: List<DayWork>,
    val income: DayIncome?,
    val rent: DayRent?,
    val dated: DayCosts,
    val unified: UnifiedDay? = null,
    val legacy: AnalyticsTotals? = null,
    val hasCurrent: Boolean = true,
) {
    // Версия формулы берется из единого дня, иначе используется базовая.
    val formulaVersion: String get() = unified?.formulaVersion ?: "azimuth-day-v1"
    /**
     * Math.addExact throws ArithmeticException on Long overflow instead of wrapping.
     */
    val workMillis: Long get() = work.fold(0L) { total, item -> Math.addExact(total, item.workMillis) }
    /**
     * Null when no work item has meters, so unknown distance stays distinct from zero; for
     * example, meters of null and 500 give 500.
     */
    val knownMeters: Long?
        get() = work.mapNotNull { it.meters }.takeIf { it.isNotEmpty() }
            ?.fold(0L) { total, meters -> Math.addExact(total, meters) }
    /**
     * Missing energy counts as zero here, and costsPreliminary reports that case separately.
     */
    val energy: BigDecimal get() = work.fold(ZERO) { sum, item -> sum + (item.energy ?: ZERO) }

    private val currentCosts: BigDecimal
        get() {
            val unified = unified
            // Unified known costs replace energy, rent and dated costs, and an unknown total
            // becomes zero.
            if (unified != null) return unified.costs.known ?: ZERO
            return energy + BigDecimal.valueOf(rent?.amount ?: 0L) + dated.insurance + dated.other +
                dated.maintenance
        }

    val costs: BigDecimal
        get() {
            // With hasCurrent false, only legacy costs remain.
            val currentCosts = if (hasCurrent) currentCosts else ZERO
            val legacyCosts = legacy?.costs ?: ZERO
            return currentCosts + legacyCosts
        }

    /** Доход текущей единицы: ручной плюс полученный через API, либо сумма дневного дохода. */
    private val currentIncome: BigDecimal?
        get() {
            if (unified != null) {
                return FinanceAmount.sum(listOf(unified.manualIncome, unified.apiIncome)).known
            }
            val currentIncome = income?.amount ?: return null
            return BigDecimal.valueOf(currentIncome)
        }

    /**
     * Доход после процентов платформы: текущий доход плюс сумма на руках из прошлого формата.
     * `null`, когда доход не удается определить.
     */
    val incomeAfterCommissions: BigDecimal?
        get() {
            if (unified != null) {
                // In the unified path the result is null only when both parts are unknown, so a
                // partial sum is still returned.
                val current = currentIncome.takeIf { hasCurrent }
                val legacy = legacy?.takeIf { it.incomeKnown }?.onHand
                if (current == null && legacy == null) return null
                return (current ?: ZERO) + (legacy ?: ZERO)
            }
            // This path is stricter: any unknown part that is needed makes the whole result null.
            if (hasCurrent && currentIncome == null) return null
            if (legacy != null && !legacy.incomeKnown) return null
            return (currentIncome ?: ZERO) + (legacy?.onHand ?: ZERO)
        }

    /** Известная часть дохода: текущая единица плюс сумма на руках из прошлого формата. */
    val knownIncome: BigDecimal
        get() {
            val currentKnown = if (hasCurrent) {
                if (unified != null) {
                    unified.income.known ?: ZERO
                } else {
                    // dated.additionalIncome is counted only when there is no unified day.
                    BigDecimal.valueOf(income?.amount ?: 0L) + dated.additionalIncome
                }
            } else {
                ZERO
            }
            return currentKnown + (legacy?.onHand ?: ZERO)
        }

    private val currentNetKnown: Boolean
        get() = if (unified != null) {
            unified.net.known != null
        } else {
            income?.amount != null
        }

    val net: BigDecimal?
        get() {
            if (unified != null) {
                // && binds tighter than ||, so this reads as (hasCurrent && currentNetKnown) ||
                // legacy income known.
                if (hasCurrent && currentNetKnown || legacy?.incomeKnown == true) return knownIncome - costs
                return null
            }
            if (legacy != null && !legacy.incomeKnown) return null
            if (hasCurrent && !currentNetKnown) return null
            return knownIncome - costs
        }

    val netPerHour: BigDecimal?
        get() {
            // Zero or negative work time gives null, which also avoids dividing by zero.
            if (workMillis <= 0) return null
            // Unified days with under one minute of work, or with unknown work context, get no
            // hourly rate.
            if (unified != null && (
                    workMillis < 60_000L ||
                        unified.costs.gaps.contains(FinanceGap.WORK_CONTEXT_UNKNOWN)
                )
            ) {
                return null
            }
            // 3,600,000 ms is one hour; for example, net 1000 over 1,800,000 ms gives 2000 per
            // hour, kept to 12 decimals.
            return net?.multiply(BigDecimal(3_600_000))
                ?.divide(BigDecimal.valueOf(workMillis), 12, RoundingMode.HALF_UP)
        }

    /** Доход предварительный, если прошлый формат неполон или у текущей единицы есть пробелы. */
    val incomePreliminary: Boolean
        get() {
            if (legacy?.incomeIncomplete == true) return true
            // If hasCurrent is false, the && makes the current part irrelevant, so only legacy
            // incompleteness counts.
            return hasCurrent && if (unified != null) {
                unified.income.gaps.isNotEmpty() || unified.apiCoverageUnknown
            } else {
                income?.amount == null || !income.confirmed
            }
        }

    val costsPreliminary: Boolean
        get() {
            if (legacy?.costsPreliminary == true) return true
            if (!hasCurrent) return false

            if (unified != null && unified.costs.gaps.isNotEmpty()) return true
            if (dated.preliminary) return true
            if (rent?.checked == false) return true
            // Worked time without any rent record is treated as unconfirmed cost.
            if (rent == null && work.any { it.workMillis > 0L }) return true
            // Missing energy, or mileage from estimates or an unknown source, makes costs
            // preliminary.
            return work.any { item ->
                item.energy == null || item.mileageSource in listOf(
                    DayMileageSource.TIME_ESTIMATE,
                    DayMileageSource.API_ESTIMATE,
                    DayMileageSource.UNKNOWN,
                )
            }
        }
}
