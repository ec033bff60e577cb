/*
 * Draws one row of a lazy list of outside entries. The item at the index must be an OutsideEntry,
 * and its content goes into a Panel.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ProductOutsideItem4(
    private val items: List<*>,
    private val state: ProductSnapshot,
    private val config: DriverConfig,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index] as OutsideEntry
        Panel(content = outsidePanelContent(entry, state, config = config))
    }
}
