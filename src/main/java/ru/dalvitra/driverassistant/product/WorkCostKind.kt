package ru.dalvitra.driverassistant.product

/** Статьи операционных расходов водителя. */
enum class WorkCostKind {
    /**
     * A new kind breaks the exhaustive when in WorkCosts.get, but WorkCosts.from must be extended
     * by hand.
     */
    FUEL,
    MAINTENANCE,
    RENT,
    INSURANCE,
    OTHER
}
