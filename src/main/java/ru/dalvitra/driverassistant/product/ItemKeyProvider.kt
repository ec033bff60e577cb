/*
 * Gives each list position a key built from its index and the item there.
 */
package ru.dalvitra.driverassistant.product

private class ItemKeyProvider(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
