/*
 * A function that ignores its argument and always returns null.
 */
package ru.dalvitra.driverassistant.product

object CategorySettingsItemsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
