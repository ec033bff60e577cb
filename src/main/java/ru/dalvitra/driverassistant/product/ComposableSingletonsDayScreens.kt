/*
 * Keeps composable lambdas at top level so screens reuse one instance each: Delete and Cancel
 * button labels, and a default for a four-argument details slot that ignores its arguments and
 * draws nothing.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Default content that renders nothing
internal val noLegacyDetails: @Composable (String, String?, String?, () -> Unit) -> Unit = { _: String, _: String?, _: String?, _: Function0<Unit> -> }

internal val `lambda$1872840023$app_release`: @Composable RowScope.() -> Unit = { Text("Удалить") }

internal val `lambda$505148761$app_release`: @Composable RowScope.() -> Unit = { Text("Отмена") }
