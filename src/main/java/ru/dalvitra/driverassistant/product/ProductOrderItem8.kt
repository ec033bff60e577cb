/*
 * Draws one order row of a lazy list. It casts the item at the index to OrderEntry and shows it in
 * a Panel with its computed target.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState

internal class ProductOrderItem8(
    private val items: List<*>,
    private val state: ProductSnapshot,
    private val now: MutableLongState,
    private val config: DriverConfig,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index] as OrderEntry
        // Reading now.longValue during composition makes the row recompose on each time update.
        val target = ShiftUpdates.target(state, entry = entry, now = now.longValue)
        Panel(content = orderPanelContent(entry, target, state, config = config))
    }
}
