/*
 * Gives every list index a null content type, so all items share one.
 */
package ru.dalvitra.driverassistant.product

private class ItemsIndexedContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
