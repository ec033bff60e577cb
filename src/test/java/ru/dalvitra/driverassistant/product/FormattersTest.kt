/*
 * Checks the formatters for money, clock times, durations and grouped number input against fixed
 * values.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Test
import java.math.BigDecimal

class FormattersTest {
    @Test
    fun moneyInKopecksAndRoubles() {
        // A half kopeck rounds away from zero for both signs: 1234.5 gives 1235 and −1234.5 gives
        // −1235.
        assertEquals(1235L, kopecks(BigDecimal("1234.5")))
        assertEquals(-1235L, kopecks(BigDecimal("-1234.5")))
        // tripMoney takes kopecks: 12345 shows two decimals after a comma, while 12300 drops the
        // zero fraction.
        assertEquals("123,45 ₽", BigDecimal(12345).tripMoney())
        assertEquals("123 ₽", BigDecimal(12300).tripMoney())
        // money() rounds kopecks half-up to whole roubles.
        assertEquals("124 ₽", money(12350L))
    }

    @Test
    fun timeLabelsFollowTheZone() {
        val at = 1_700_000_000_000L // 2023-11-14 22:13:20 UTC
        assertEquals("22:13", timeLabel(at, "UTC"))
        // Moscow is three hours ahead of UTC here, so 22:13 becomes 01:13.
        assertEquals("01:13", timeLabel(at, "Europe/Moscow"))
        // Moscow is already on the next day.
        assertEquals(true, date(at, "Europe/Moscow").startsWith("15 "))
        assertEquals(true, date(at, "UTC").let { it.startsWith("14 ") && it.endsWith(" 22:13") })
    }

    @Test
    fun timerAndDurationText() {
        // timerText takes seconds, so 90 gives 1:30, and the seconds are padded to two digits.
        assertEquals("1:30", timerText(90))
        assertEquals("0:05", timerText(5))
        // duration takes milliseconds and drops partial minutes: 3 900 000 is 65 min, and 3 599
        // 999 is still only 59 min.
        assertEquals("1 ч 5 мин", duration(3_900_000L))
        assertEquals("59 мин", duration(3_599_999L))
        assertEquals("—", duration(null))
    }

    @Test
    fun groupedDigitsKeepTheCursorAfterTheDigitItFollows() {
        // filter groups the raw digits by thousands and puts a space between the groups.
        val shown = NumberInputFormat.filter(AnnotatedString("12345"))
        assertEquals("12 345", shown.text.text)
        // Shown position 2 is after "2", before the space: typing there goes after raw "12".
        assertEquals(listOf(0, 1, 2, 2, 3, 4, 5), (0..6).map { shown.offsetMapping.transformedToOriginal(it) })
    }
}
