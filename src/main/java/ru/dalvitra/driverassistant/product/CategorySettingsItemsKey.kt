/*
 * Maps a list index to the key of the item at that index, using the given function.
 */
package ru.dalvitra.driverassistant.product

class CategorySettingsItemsKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
