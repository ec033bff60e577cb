/*
 * Holds fixed composable content for a category settings screen as top-level lambdas. Each is
 * created once, so every slot that receives one gets the same instance on each recomposition.
 */
@file:Suppress(
    "ktlint:standard:filename",
    "ktlint:standard:function-naming",
    "ktlint:standard:property-naming",
    "ktlint:standard:unused-private-member",
)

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
 * A lazy-list item shown when there are no hidden categories. The two strings are the heading and
 * a note that hidden categories can be restored here.
 */
internal val lambdaNeg1491269766: @Composable (LazyItemScope.() -> Unit) = { EmptyResults(
    "Скрытых категорий нет",
    "Скрытые категории можно будет восстановить здесь",
) }

/**
 * The "Restore" label. Its RowScope receiver lets it fill a Material3 button content slot.
 */
internal val lambda914598146: @Composable (RowScope.() -> Unit) = { Text(
    text = "Восстановить",
    fontSize = 14.sp,
) }

/**
 * A 20dp pencil icon tinted with accent for renaming. Its contentDescription "Change name" is what
 * screen readers announce.
 */
internal val lambda1386783853: @Composable (() -> Unit) = { Icon(
    painter = painterResource(R.drawable.az_design_pencil),
    contentDescription = "Изменить название",
    modifier = Modifier.size(20.dp),
    tint = accent,
) }
