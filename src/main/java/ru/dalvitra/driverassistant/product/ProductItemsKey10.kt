/*
 * Maps a list index to the key that key computes for items[index].
 */
package ru.dalvitra.driverassistant.product

internal class ProductItemsKey10(
    private val key: Function1<Any?, Any>,
    private val items: List<*>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int) = key.invoke(items[p1])
}
