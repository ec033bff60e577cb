package ru.dalvitra.driverassistant.product

// Only the patent status is kept on the calculation; any other specified status clears it.
fun IncomingOrder.withTaxStatus(config: DriverConfig): IncomingOrder = if (config.taxStatus == null || config.taxStatus == "unspecified") this else copy(calculation = (calculationFacts(this) ?: OrderCalculation(null, null, null)).copy(taxStatus = if (config.taxStatus == "patent") "patent" else null))
