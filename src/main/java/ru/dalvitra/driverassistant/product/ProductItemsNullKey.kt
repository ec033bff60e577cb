package ru.dalvitra.driverassistant.product

/** Тип содержимого по умолчанию для элементов списка. */
object ProductItemsNullKey : (Any?) -> Nothing? {
    /**
     * Ignores the item and always returns null.
     */
    override fun invoke(item: Any?) = null
}
