/*
 * Maps tax status codes to Russian display labels, kept in insertion order.
 */
package ru.dalvitra.driverassistant.product

object DriverTaxStatus {
    val labels = linkedMapOf(
        "patent" to "ИП на патенте",
        "npd" to "НПД — самозанятый или ИП",
        "usn" to "ИП на УСН",
        "other" to "Другой режим",
        "unspecified" to "Не указан",
    )

    /**
     * Null maps to unspecified; an unknown code makes getValue throw NoSuchElementException.
     */
    fun label(value: String?): String = labels.getValue(value ?: "unspecified")
}
