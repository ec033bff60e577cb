/*
 * Groups digits before the first dot or comma with spaces, and maps offsets both ways so the
 * cursor tracks the same raw character.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

// Groups the integer part by thousands with spaces and shows the decimal separator as a comma.
object NumberInputFormat : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val separator = raw.indexOfFirst { it == '.' || it == ',' }.let { if (it < 0) raw.length else it }
        if (raw.any { !it.isDigit() && it != '.' && it != ',' }) return TransformedText(text, OffsetMapping.Identity)
        val offsets = IntArray(raw.length + 1)
        val out = StringBuilder()
        raw.forEachIndexed { index, char ->
            if (index > 0 && index < separator && (separator - index) % 3 == 0) out.append(' ')
            offsets[index] = out.length
            out.append(if (char == '.') ',' else char)
        }
        offsets[raw.length] = out.length
        return TransformedText(AnnotatedString(out.toString()), object : OffsetMapping {
            override fun originalToTransformed(offset: Int) = offsets[offset.coerceIn(0, raw.length)]
            // Picks the first raw index placed at or after the offset, so a position on a space
            // snaps to the next digit.
            override fun transformedToOriginal(offset: Int) = offsets.indexOfFirst { it >= offset }.let { if (it < 0) raw.length else it }
        })
    }
}
