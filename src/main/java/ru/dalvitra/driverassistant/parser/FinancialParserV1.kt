/*
 * Turns a normalized UI tree into money data: either a day summary with its order rows, or the
 * details of one order. Each node's text and content description become trimmed entries tagged
 * with the node path, kept in tree order. parse first tests those entries for a details screen;
 * otherwise it looks for a day summary line. Every regex must match a whole entry after spaces are
 * collapsed, and ruble strings become integer kopecks. Values that fail a range check turn into
 * null fields, or the whole screen becomes NotMoneyScreen.
 */
package ru.dalvitra.driverassistant.parser

import java.math.RoundingMode
import ru.dalvitra.driverassistant.capture.NormalizedUiTree

class FinancialParserV1 {
    fun parse(tree: NormalizedUiTree): MoneyParseResult {
        // One node can yield two entries with the same path, one from its text and one from its
        // content description, which is why rows are later deduplicated by path.
        val texts = tree.nodes.flatMap { node ->
            listOfNotNull(node.text, node.contentDescription).map { TextAt(node.path, it.trim()) }
        }
        // The details check runs first, so a screen that fits both forms is parsed only as
        // details.
        if (texts.isDetailsScreen()) {
            return texts.parseDetails()
        }
        // The first entry that fully matches wins: group 1 is the date label, group 2 the order
        // count and group 3 the total.
        val summary = texts.firstNotNullOfOrNull { text ->
            DAY_SUMMARY.matchEntire(text.value.normalizedSpaces())
        } ?: return MoneyParseResult.NotMoneyScreen
        // A count outside 1..200, for example "0 заказов", rejects the whole screen instead of
        // giving an empty day.
        val orderCount = summary.groupValues[2].toIntOrNull()
            ?.takeIf { it in 1..200 }
            ?: return MoneyParseResult.NotMoneyScreen
        // 100_000_000 kopecks is one million rubles; a zero or negative total also rejects the
        // screen.
        val totalProfitKopecks = summary.groupValues[3].moneyToKopecks()
            ?.takeIf { it in 1..100_000_000 }
            ?: return MoneyParseResult.NotMoneyScreen
        // The rows are not checked against declaredOrderCount; both values are passed on as they
        // are.
        val rows = texts.mapNotNull { text ->
            val row = ORDER_ROW.matchEntire(text.value.normalizedSpaces()) ?: return@mapNotNull null
            // For example "09:15 Заказ эконом 350,50 ₽" gives the time "09:15" and 35050 kopecks.
            val profit = row.groupValues[2].moneyToKopecks() ?: return@mapNotNull null
            // Each row is limited to ±100 000 rubles, and negative rows are allowed, unlike the
            // day total.
            if (profit !in -10_000_000..10_000_000) return@mapNotNull null
            MoneyOrderRow(row.groupValues[1], profit, text.path)
        }.distinctBy { it.sourcePath }
        return MoneyParseResult.Day(
            parserVersion = VERSION,
            dateLabel = summary.groupValues[1],
            declaredOrderCount = orderCount,
            totalIncomeKopecks = totalProfitKopecks,
            rows = rows,
        )
    }

    /**
     * Each field is searched for on its own and left null when it is absent; the older label form
     * is tried before its *_CURRENT fallback.
     */
    private fun List<TextAt>.parseDetails(): MoneyParseResult.Details {
        val passengerPaymentKopecks = labeledOrFollowingMoney(PASSENGER_PAYMENT)
        val driverIncomeKopecks = labeledOrFollowingMoney(DRIVER_INCOME)
            ?: labeledOrFollowingMoney(DRIVER_INCOME_CURRENT)
        // A commission shown as negative is stored as its magnitude; a null from absoluteValue
        // also falls through to the second pattern.
        val serviceCommissionKopecks = labeledOrFollowingMoney(SERVICE_COMMISSION)?.absoluteValue()
            ?: labeledOrFollowingMoney(SERVICE_COMMISSION_CURRENT)?.absoluteValue()
        val partnerCommissionKopecks = labeledOrFollowingMoney(PARTNER_COMMISSION)?.absoluteValue()
            ?: labeledOrFollowingMoney(PARTNER_COMMISSION_CURRENT)?.absoluteValue()
        // Only whole kilometres are accepted, so an entry such as "12,5 км" does not match and the
        // search moves on.
        val distanceKm = firstNotNullOfOrNull { text ->
            DISTANCE.matchEntire(text.value.normalizedSpaces())
                ?.groupValues
                ?.get(1)
                ?.toIntOrNull()
                ?.takeIf { it in 1..10_000 }
        }
        // For example "Длительность поездки 1:05" gives (60 + 5) * 60 = 3900 seconds.
        val durationSeconds = firstNotNullOfOrNull { text ->
            DURATION.matchEntire(text.value.normalizedSpaces())?.let { match ->
                val hours = match.groupValues[1].toIntOrNull()
                // Hours may have up to 4 digits. The result is capped at 86 400 seconds (one day)
                // because 9999:59 would give 35 999 940 seconds. A zero duration is rejected.
                val minutes = match.groupValues[2].toIntOrNull()?.takeIf { it in 0..59 }
                // With minutes of 60 or more this entry yields null, and firstNotNullOfOrNull goes
                // on to later entries.
                if (hours == null || minutes == null) return@let null
                (hours * 60 + minutes) * 60
            }?.takeIf { it in 1..86_400 }
        }
        val paymentMethod = firstNotNullOfOrNull { text ->
            when {
                // The checks run per entry, so the first entry that gives any method wins, whether
                // it holds the label and the value or only the bare word.
                text.value.normalizedSpaces().matches(CASHLESS) -> MoneyPaymentMethod.Cashless
                text.value.normalizedSpaces().matches(CASH) -> MoneyPaymentMethod.Cash
                text.value.equals("Безналичные", ignoreCase = true) -> MoneyPaymentMethod.Cashless
                text.value.equals("Наличные", ignoreCase = true) -> MoneyPaymentMethod.Cash
                else -> null
            }
        }
        val pickupAddressInput = labeledAddress(PICKUP_ADDRESS)
        val destinationAddressInput = labeledAddress(DESTINATION_ADDRESS)
        return MoneyParseResult.Details(
            parserVersion = VERSION,
            paymentFromPassengerKopecks = passengerPaymentKopecks,
            driverIncomeKopecks = driverIncomeKopecks,
            serviceCommissionKopecks = serviceCommissionKopecks,
            partnerCommissionKopecks = partnerCommissionKopecks,
            distanceKm = distanceKm,
            durationSeconds = durationSeconds,
            paymentMethod = paymentMethod,
            pickupAddress = pickupAddressInput,
            destinationAddress = destinationAddressInput,
        )
    }

    /**
     * An entry counts as a details screen if the details title appears, or any entry starts with a
     * commission section prefix, or the completed status appears together with an income label.
     */
    private fun List<TextAt>.isDetailsScreen(): Boolean =
        any { it.value.equals(DETAILS_TITLE, ignoreCase = true) } ||
            any { text -> DETAIL_SECTION_PREFIXES.any { text.value.startsWith(it, ignoreCase = true) } } ||
            (
                any { it.value.equals(COMPLETED_TITLE, ignoreCase = true) } &&
                    (any { it.value.startsWith("Ваш доход", ignoreCase = true) } || any { it.value.startsWith("Начисления по заказу", ignoreCase = true) })
            )

    // The amount is taken from the label itself or, failing that, from the text right after it.
    private fun List<TextAt>.labeledOrFollowingMoney(pattern: Regex): Int? {
        // The entries are walked in tree order and the first label that yields an amount returns
        // it; a label with no usable amount does not stop the search.
        forEachIndexed { index, text ->
            val match = pattern.matchEntire(text.value.normalizedSpaces()) ?: return@forEachIndexed
            match.groupValues.getOrNull(1)
                ?.takeIf { it.isNotBlank() }
                ?.moneyToKopecks()
                ?.let { return it }
            // Only the entry right after the label is checked, and it may be the same node's
            // content description rather than the next node.
            val next = getOrNull(index + 1)?.value
            if (next != null) {
                next.standaloneMoney()?.let { return it }
            }
        }
        return null
    }

    private fun String.standaloneMoney(): Int? =
        STANDALONE_MONEY.matchEntire(normalizedSpaces())?.groupValues?.get(1)?.moneyToKopecks()

    private fun List<TextAt>.labeledAddress(pattern: Regex): String? =
        firstNotNullOfOrNull { text ->
            pattern.matchEntire(text.value.normalizedSpaces())?.groupValues?.get(1)?.trim()
                ?.takeIf { it.length in 3..200 && !it.contains('\n') }
        }

    // Fails (null) on more than two fraction digits or values outside Int.
    private fun String.moneyToKopecks(): Int? =
        runCatching {
            // For example "1 234,5" becomes "1234.5", then 1234.50, then 123450 kopecks; "1,234"
            // throws at setScale and yields null.
            replace("\u00A0", "")
                .replace(" ", "")
                .replace(',', '.')
                .toBigDecimal()
                .setScale(2, RoundingMode.UNNECESSARY)
                .movePointRight(2)
                .intValueExact()
        }.getOrNull()

    /**
     * kotlin.math.abs(Int.MIN_VALUE) overflows back to Int.MIN_VALUE, so that value gives null
     * instead.
     */
    private fun Int.absoluteValue(): Int? = if (this == Int.MIN_VALUE) null else kotlin.math.abs(this)

    /**
     * Newlines are kept, while a run of spaces or tabs becomes one space, so "350  ₽" still
     * matches the patterns' single " ₽".
     */
    private fun String.normalizedSpaces(): String =
        replace('\u00A0', ' ')
            .replace(HORIZONTAL_SPACES, " ")
            .trim()

    private data class TextAt(
        val path: String,
        val value: String,
    )

    companion object {
        private const val COMPLETED_TITLE = "Завершен"
        private const val DETAILS_TITLE = "Детали заказа"
        // This version string is copied into every Day and Details result.
        const val VERSION = "0.1.0"
        private val HORIZONTAL_SPACES = Regex("[ \\t]+")
        // The suffix after "заказ" is optional and covers "заказ", "заказа" and "заказов"; an
        // amount is an optional sign, digits that may contain spaces, and up to two decimals after
        // a comma.
        private val DAY_SUMMARY = Regex("^(.+?) · (\\d{1,3}) заказ(?:ов|а)?\\s+([+\\-]?\\d[\\d ]*(?:,\\d{1,2})?) ₽$")
        private val ORDER_ROW = Regex("^(\\d{1,2}:\\d{2})\\s+Заказ .+\\s+([+\\-]?\\d[\\d ]*(?:,\\d{1,2})?) ₽$", RegexOption.DOT_MATCHES_ALL)
        private val PASSENGER_PAYMENT = Regex("^Оплата от пассажира\\s+([+\\-]?\\d[\\d ]*(?:,\\d{1,2})?) ₽$", RegexOption.IGNORE_CASE)
        private val DRIVER_INCOME = Regex("^Начисления по заказу\\s+([+\\-]?\\d[\\d ]*(?:,\\d{1,2})?) ₽$", RegexOption.IGNORE_CASE)
        // Here the amount group is optional, so a bare label matches and labeledOrFollowingMoney
        // reads the amount from the next entry.
        private val DRIVER_INCOME_CURRENT = Regex("^Ваш доход(?:\\s+([+\\-]?\\d[\\d ]*(?:,\\d{1,2})?) ₽)?$", RegexOption.IGNORE_CASE)
        private val SERVICE_COMMISSION = Regex("^Комиссия сервиса за заказ\\s+([+\\-]?\\d[\\d ]*(?:,\\d{1,2})?) ₽$", RegexOption.IGNORE_CASE)
        private val SERVICE_COMMISSION_CURRENT = Regex("^Комиссии сервиса(?:\\s+([+\\-]?\\d[\\d ]*(?:,\\d{1,2})?) ₽)?$", RegexOption.IGNORE_CASE)
        private val PARTNER_COMMISSION = Regex("^Комиссия партнёра за заказ\\s+([+\\-]?\\d[\\d ]*(?:,\\d{1,2})?) ₽$", RegexOption.IGNORE_CASE)
        // An optional " · …" suffix after the label is allowed before the amount.
        private val PARTNER_COMMISSION_CURRENT = Regex("^Комиссия партнёра за заказ(?: · .+)?(?:\\s+([+\\-]?\\d[\\d ]*(?:,\\d{1,2})?) ₽)?$", RegexOption.IGNORE_CASE)
        private val DISTANCE = Regex("^(\\d{1,5}) км$", RegexOption.IGNORE_CASE)
        private val DURATION = Regex("^Длительность поездки\\s+(\\d{1,4}):(\\d{2})$", RegexOption.IGNORE_CASE)
        private val CASHLESS = Regex("^Оплата\\s+Безналичные$", RegexOption.IGNORE_CASE)
        private val CASH = Regex("^Оплата\\s+Наличные$", RegexOption.IGNORE_CASE)
        private val PICKUP_ADDRESS = Regex("^Откуда\\s+(.{3,200})$", RegexOption.IGNORE_CASE)
        private val DESTINATION_ADDRESS = Regex("^Куда\\s+(.{3,200})$", RegexOption.IGNORE_CASE)
        private val STANDALONE_MONEY = Regex("^([+\\-]?\\d[\\d ]*(?:,\\d{1,2})?) ₽$")
        // Any entry that starts with one of these prefixes, ignoring case, marks the screen as
        // details in isDetailsScreen.
        private val DETAIL_SECTION_PREFIXES = listOf(
            "Комиссия и услуги сервиса",
            "Комиссия парка",
            "Комиссии сервиса",
        )
    }
}
