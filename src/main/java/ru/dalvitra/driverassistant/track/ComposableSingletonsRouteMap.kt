/*
 * Holds fixed composable lambdas for the route map's text: a title, plus button contents for
 * close, zoom in and out, retry after a failed map load, and attribution. Most take a RowScope
 * receiver so they can fill Material3 button content slots.
 */
package ru.dalvitra.driverassistant.track

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsRouteMap {
    val mapLicensesTitle: @Composable () -> Unit = {
        Text("Карта и лицензии")
    }
    val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }
    val zoomInButtonLabel: @Composable RowScope.() -> Unit = {
        Text("+", fontSize = 24.sp)
    }
    /**
     * Uses the Unicode minus sign rather than an ASCII hyphen.
     */
    val zoomOutButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u2212", fontSize = 24.sp)
    }
    val mapRetryButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Карта не загрузилась · Повторить", fontSize = 12.sp)
    }
    val attributionButtonLabel: @Composable RowScope.() -> Unit = {
        Text("© OpenStreetMap · OpenMapTiles", color = Color(0xFFD9D6E0), fontSize = 10.sp)
    }
}
