/*
 * Turns a list index into a key by passing the index and its item to key.
 */
package ru.dalvitra.driverassistant.product

private class ItemsIndexedKey(
    private val key: (index: Int, item: String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
