/*
 * Keeps shared composable lambdas as top-level values, so screens reuse one instance each for the
 * Back and Expense button labels and a list placeholder.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val `lambda$_57586637$app_release`: @Composable RowScope.() -> Unit = { Text("Назад") }

/**
 * Renders a single lazy-list item holding a dash in the muted color at 14sp.
 */
internal val dashPlaceholderItem: @Composable LazyItemScope.() -> Unit = { Text("—", color = muted, fontSize = 14.sp) }

internal val `lambda$2044224463$app_release`: @Composable RowScope.() -> Unit = { Text("+ Расход") }
