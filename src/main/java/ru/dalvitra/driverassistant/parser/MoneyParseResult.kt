/*
 * Holds the result of parsing a screen in one of three forms: a day summary with its order rows,
 * one order's details with nullable fields, or the NotMoneyScreen marker. Money amounts are held
 * as Int kopecks.
 */
package ru.dalvitra.driverassistant.parser

public sealed interface MoneyParseResult {
    public data class Day(
        public val parserVersion: String,
        public val dateLabel: String,
        public val declaredOrderCount: Int,
        public val totalIncomeKopecks: Int,
        public val rows: List<MoneyOrderRow>,
    ) : MoneyParseResult

    public data class Details(
        public val parserVersion: String,
        public val paymentFromPassengerKopecks: Int?,
        public val driverIncomeKopecks: Int?,
        public val serviceCommissionKopecks: Int?,
        public val partnerCommissionKopecks: Int?,
        public val distanceKm: Int?,
        public val durationSeconds: Int?,
        public val paymentMethod: MoneyPaymentMethod?,
        public val pickupAddress: String?,
        public val destinationAddress: String?,
    ) : MoneyParseResult {
        /**
         * True only when driver income, distance and duration were all read; the other fields may
         * still be null.
         */
        public val isCoreComplete: Boolean
            get() = driverIncomeKopecks != null && distanceKm != null && durationSeconds != null
    }

    public data object NotMoneyScreen : MoneyParseResult
}
