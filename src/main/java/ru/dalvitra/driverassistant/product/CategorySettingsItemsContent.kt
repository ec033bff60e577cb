/*
 * Draws one entry of a lazy category list, picked by index. The entry is a rounded card that holds
 * the category's row and a button. Clicking the button runs a save action built from the shared
 * save callback, the category and the notice state. The busy flag is passed to the row and
 * disables the button while it is set.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Content of one category item: a card with the category row and its save button.
class CategorySettingsItemsContent(
    private val items: List<ExpenseCategory>,
    private val busy: Boolean,
    private val save: ( ExpenseCategory,String,String,Boolean) -> Unit,
    private val noticeState: MutableState<String?>
) {
    // scope is the lazy item receiver; the content does not use it.
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index comes from the lazy list and must lie within items, or the lookup throws.
        val category = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(cardColor, RoundedCornerShape(24.dp))
                .padding(16.dp)
        ) {
            // The row gets an empty callback, so nothing happens through it; saving goes only
            // through the button below.
            CategoryRow(
                category.name,
                category,
                false,
                true,
                busy,
                {}
            )
            // Keyed on save, category and noticeState, so the same action object is kept across
            // recompositions and rebuilt only when one of these changes.
            val onSave: () -> Unit = remember(save, category, noticeState) {
                CategorySettingsSaveAction(save, category, noticeState)
            }
            // Arguments follow Material3 Button's parameter order: click, modifier, enabled, shape
            // and colors, then null elevation, null border, default content padding and a null
            // interaction source.
            Button(
                onSave,
                Modifier.padding(start = 52.dp, top = 12.dp).heightIn(min = 44.dp),
                !busy,
                RoundedCornerShape(14.dp),
                ButtonDefaults.buttonColors(Color(0xFF302339), accent),
                null,
                null,
                ButtonDefaults.ContentPadding,
                null
            ) { }
        }
    }

}
