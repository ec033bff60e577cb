/*
 * Keeps three pieces of the category settings UI as top-level composable lambdas, so each one is
 * allocated once and can be passed to list items, buttons or icon slots as content.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dalvitra.driverassistant.R

/**
 * The LazyItemScope receiver fits this lambda to a single lazy list item; its text says there are
 * no hidden categories and that hidden ones can be restored here.
 */
internal val emptyHiddenCategoriesItem: @Composable LazyItemScope.() -> Unit = {
    EmptyResults(
        "Скрытых категорий нет",
        "Скрытые категории можно будет восстановить здесь"
    )
}

internal val restoreButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Восстановить", fontSize = 14.sp)
}

/**
 * A fixed 20 dp pencil icon tinted with accent; its content description gives screen readers the
 * rename action.
 */
internal val editIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.az_design_pencil),
        contentDescription = "Изменить название",
        modifier = Modifier.size(20.dp),
        tint = accent
    )
}
