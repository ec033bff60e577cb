/*
 * Returns key(items[index]), letting callers ask for item keys by position.
 */
package ru.dalvitra.driverassistant.product

class ProductItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
