/*
 * Maps a list index to the content type that contentType gives for the item there.
 */
package ru.dalvitra.driverassistant.product

internal class ProductItemsContentType3(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int) = contentType.invoke(items[p1])
}
