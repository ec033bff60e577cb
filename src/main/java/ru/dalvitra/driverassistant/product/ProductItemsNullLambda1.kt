package ru.dalvitra.driverassistant.product

// Default content type for lazy items: none.
internal object ProductItemsNullLambda1 : Function1<Any?, Nothing?> {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(p1: Any?) = null
}
