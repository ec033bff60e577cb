/*
 * Jumps the chart list, without animation, to the item at firstBar.
 */
package ru.dalvitra.driverassistant.product

private suspend fun scrollToFirstBar(
    chartState: androidx.compose.foundation.lazy.LazyListState,
    firstBar: Int,
) {
    chartState.scrollToItem(firstBar)
}
