/*
 * Renders a card with a centered income or expense amount input: a sign, a digit-only text field
 * and a ruble suffix in one row. The caller holds the raw digit string, and NumberInputFormat
 * formats only what is shown. The same formatting is applied here to build a sample string. The
 * whole row's text is fitted to the available width to choose a font size, and the sample is then
 * measured at that size to set the field width.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MoneyAmountField(
    value: String,
    change: (String) -> Unit,
    positive: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    inputModifier: Modifier = Modifier,
) {
    val title = if (positive) "Сумма дохода" else "Сумма расхода"
    // The parameter `positive` shadows the top-level color of the same name, so the color is
    // reached by its fully qualified name.
    val amountColor = if (positive) ru.dalvitra.driverassistant.product.positive else negative
    val sign = if (positive) "+" else "−"
    // An empty value is measured as "0", which matches the placeholder drawn below and keeps the
    // field from shrinking to zero width.
    val displayValue = value.ifEmpty { "0" }
    val sample = NumberInputFormat.filter(AnnotatedString(displayValue)).text.text
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardColor, RoundedCornerShape(20.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = muted, fontSize = 14.sp, lineHeight = 17.sp)
        BoxWithConstraints(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            val base = MaterialTheme.typography.displaySmall.copy(fontSize = 36.sp, fontWeight = FontWeight.Black)
            // The fitted text mirrors the row's contents, including the space before ₽. A 4 dp
            // margin is kept inside the box's width.
            val size = fittedFontSize("$sign$sample ₽", base, maxWidth - 4.dp)
            // Line height scales with the fitted size, for example 36 sp gives 43.92 sp.
            val style = base.copy(color = amountColor, fontSize = size.sp, lineHeight = (size * 1.22f).sp)
            // The input is sized to the formatted amount so the sign and currency hug it.
            val width = with(density) {
                measurer.measure(sample, style = style).size.width.toDp()
            } + 2.dp
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(sign, style = style)
                BasicTextField(
                    value = value,
                    onValueChange = { if (it.length <= 7 && it.all(Char::isDigit)) change(it) },
                    modifier = inputModifier
                        .width(width)
                        .semantics { contentDescription = title },
                    enabled = enabled,
                    textStyle = style,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    visualTransformation = NumberInputFormat,
                    cursorBrush = SolidColor(accent),
                    decorationBox = { field ->
                        Box {
                            // The placeholder shares the field's style and sits under it in the
                            // Box, so it lines up with the typed digits.
                            if (value.isEmpty()) Text("0", style = style)
                            field()
                        }
                    },
                )
                Text(" ₽", style = style)
            }
        }
    }
}
