/*
 * Provides three RowScope content lambdas, each a single Text with default styling, so buttons can
 * share these fixed labels without repeating composable code.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val checkUpdateContent: @Composable RowScope.() -> Unit = { Text("Проверить обновление") }

val loadUpdateContent: @Composable RowScope.() -> Unit = { Text("Загрузить обновление") }

val checkVersionAgainContent: @Composable RowScope.() -> Unit = { Text("Проверить версию ещё раз") }
