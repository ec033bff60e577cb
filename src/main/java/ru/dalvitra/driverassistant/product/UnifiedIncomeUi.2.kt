package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun unifiedIncomeUi(): UnifiedIncomeUi? {
    val unified = localUnifiedControl.current.state?.unified
    // The timestamp is taken once per unified value, so recompositions reuse the same time until
    // unified changes.
    return remember(unified) {
        unified?.let { UnifiedIncomeUi(it, System.currentTimeMillis()) }
    }
}

@Composable
fun UnifiedReviewNotice(
    day: UnifiedIncomeDay?,
    edit: () -> Unit,
) {
    // Declared before the early return so the open flag keeps its state while the day needs no
    // review.
    val open = remember {
        mutableStateOf(false)
    }
    // A null day, or needsReview false or null, renders nothing.
    if (day?.needsReview != true) return
    if (open.value) {
        // requireNotNull throws when a day needs review but has no reviewText.
        AppAlertDialog(
            onDismissRequest = { open.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        open.value = false
                        edit()
                    },
                ) { Text("Редактировать") }
            },
            dismissButton = {
                TextButton(onClick = { open.value = false }) {
                    Text("Скрыть")
                }
            },
            title = { Text("Нужна проверка дня") },
            text = { Text(requireNotNull(day.reviewText)) },
        )
    }
    // The 48dp minimum height keeps a usable tap area despite zero padding.
    TextButton(
        onClick = { open.value = true },
        modifier = Modifier.heightIn(min = 48.dp),
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(
            text = "Нужно проверить",
            style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
            color = androidx.compose.material3.MaterialTheme.colorScheme.error,
        )
    }
}
