package ru.dalvitra.driverassistant.product

// Only the patent status is kept on the calculation; any other specified status clears it.
fun IncomingOrder.withTaxStatus(config: DriverConfig): IncomingOrder = if (config.taxStatus == null || config.taxStatus == "unspecified") this else copy(calculation = (this.calculationFacts() ?: OrderCalculation(null, null, null)).copy(taxRegime = if (config.taxStatus == "patent") "patent" else null))
