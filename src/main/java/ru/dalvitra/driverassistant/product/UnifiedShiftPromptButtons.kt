/*
 * Provides two RowScope content lambdas that each show one fixed text label in the default text
 * style.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val laterButtonContent: @Composable RowScope.() -> Unit = { Text("Позже") }

val finishButtonContent: @Composable RowScope.() -> Unit = { Text("Завершить") }
