/*
 * Maps a list index to the content type that the given function returns for the item at that
 * index.
 */
package ru.dalvitra.driverassistant.product

class CategorySettingsItemsContentType<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
