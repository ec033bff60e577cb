package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

/** Точная сумма страховки; при её отсутствии используется значение insurance. */
fun Shift.insuranceAmount(): BigDecimal = insuranceExact ?: BigDecimal.valueOf(insurance)
