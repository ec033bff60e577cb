package ru.dalvitra.driverassistant.product

private class ItemContentTypeProvider(
    private val items: List<Any>,
) : (Int) -> Any? {
    // Items have no content type; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, though the item is discarded.
        items[index]
        return null
    }
}
