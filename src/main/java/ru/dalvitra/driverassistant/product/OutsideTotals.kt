package ru.dalvitra.driverassistant.product

import java.math.BigDecimal

// Итоги периода. incomplete — у какой-то операции не известны «На руки» или «Чисто».
data class OutsideTotals(
  val onHand: BigDecimal,
  val clean: BigDecimal,
  val incomplete: Boolean,
  val costs: BigDecimal = BigDecimal.ZERO,
)
