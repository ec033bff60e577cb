package ru.dalvitra.driverassistant.product

/**
 * Строка заказа: входящий заказ, его принятая версия, смена и цены энергии.
 */
data class OrderEntry(
    val incoming: IncomingOrder,
    val accepted: IncomingOrder? = null,
    val shiftId: String? = null,
    val energyPrices: EnergyPrices? = null,
    // Заказ назначен вручную: у него нет ни смены, ни принятой версии.
    val manualAssignment: Boolean = false,
) {
    /**
     * Any construction or copy() with manualAssignment set must also leave shiftId and accepted
     * null, or IllegalArgumentException is thrown.
     */
    init {
        // Ручное назначение не несёт ни смены, ни принятой версии.
        require(!manualAssignment || (shiftId == null && accepted == null))
    }

    /**
     * `true`, пока принятой версии нет или её финансовое значение
     * отличается от финансового значения [incoming].
     */
    val pending: Boolean
        get() = accepted == null || incoming.financialValue() != accepted.financialValue()
}
