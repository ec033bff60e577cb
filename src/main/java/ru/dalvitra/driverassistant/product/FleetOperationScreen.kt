/*
 * Shows a full-screen detail view of one operation paid out by the fleet, built from an
 * OutsideOperation. FleetOperationScreen first derives a display copy of the operation with tax
 * optionally zeroed. It then splits the operation into two cases, a plain ledger entry or an
 * accrual, and computes one amount colour that the hero figure and the key rows share. Finally it
 * lays out three lazy-list items: a hero block, a calculation card and a source card. Every
 * label/value line goes through FleetValueRow, which changes its layout when the user's font scale
 * is large.
 */
package ru.dalvitra.driverassistant.product

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Takes the raw operation, a time zone for the date, whether tax should be hidden, and a back
 * callback. accountingAt defaults to the operation's accruedAt; a null value is shown as a dash.
 */
@Composable
internal fun FleetOperationScreen(
    raw: OutsideOperation,
    zone: String,
    taxExcluded: Boolean,
    modifier: Modifier = Modifier,
    accountingAt: Long? = raw.accruedAt,
    back: () -> Unit,
) {
    // The system back gesture calls the same callback that is handed to ScreenHeader, so both
    // exits behave the same way.
    BackHandler(onBack = back)
    // With tax excluded, the operation is shown with its tax amounts zeroed.
    val operation = if (taxExcluded && !raw.isUnlinkedLedger()) {
        raw.copy(tax = 0L, unpaidTax = 0L)
    } else {
        // Unlinked ledger entries are never rewritten, even when taxExcluded is true.
        raw
    }
    // Because only non-ledger operations are copied, this flag always matches the one computed on
    // raw.
    val ledgerOnly = operation.isUnlinkedLedger()
    // Ledger entries show their exact gross. Accruals show knownClean, which can be null, so later
    // steps fall back to exactGross.
    val clean = if (ledgerOnly) operation.exactGross() else operation.knownClean()
    // The colour rule runs in order. A ledger entry that is not an operating fee is always muted,
    // whatever its sign. Otherwise the sign decides: for example, a clean value of -150 gives
    // negative, while 0 or +200 gives positive. If clean is null, the sign of gross is used
    // instead.
    val amountColor = if (ledgerOnly && !operation.isOperatingFee()) {
        muted
    } else if ((clean ?: operation.exactGross()).signum() < 0) {
        negative
    } else {
        positive
    }
    Surface(modifier.fillMaxSize(), color = background, contentColor = Color.White) {
        Column {
            ScreenHeader(operation.title, back)
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.testTag("fleet-operation"),
            ) {
                item {
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            operation.title,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = if (ledgerOnly) TextAlign.Center else TextAlign.Unspecified,
                        )
                        HeroAmount(
                            signedOperationMoney(clean),
                            true,
                            size = 48f,
                            color = amountColor,
                        )
                        // Caption for the hero amount. Accruals are labelled as net. For ledger
                        // entries, the positive-fee check has to come before the plain fee check;
                        // otherwise a refunded fee of +300 would be labelled as an expense.
                        Text(
                            when (operation.isUnlinkedLedger()) {
                                false -> "ЧИСТЫМИ"
                                true -> when {
                                    operation.isOperatingFee() &&
                                        operation.exactGross().signum() > 0 -> "ВОЗВРАТ"

                                    operation.isOperatingFee() -> "РАСХОД"
                                    operation.kind == "balance_transfer" -> "ПЕРЕВОД"

                                    else -> "СУММА ОПЕРАЦИИ"
                                }
                            },
                            color = muted,
                        )
                        // The timestamp is formatted in the given zone; with no timestamp a dash
                        // is shown.
                        Text(
                            accountingAt?.let { date(it, zone) } ?: "—",
                            color = muted,
                            fontSize = 14.sp,
                        )
                        Box(
                            Modifier.background(
                                Color(0xFF2C2538),
                                RoundedCornerShape(16.dp),
                            ).padding(
                                horizontal = 16.dp,
                                vertical = 8.dp,
                            ),
                        ) { Text("Получено от парка", color = accent, fontSize = 12.sp) }
                    }
                }
                item {
                    OriginalCard {
                        // The ledger branch shows only gross and its effect on income, and both
                        // rows use the hero colour.
                        if (ledgerOnly) {
                            Text("Расчёт операции", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            FleetValueRow(
                                "Сумма операции",
                                signedOperationMoney(operation.exactGross()),
                                amountColor,
                            )
                            HorizontalDivider(color = muted.copy(alpha = .25f))
                            FleetValueRow(
                                "Влияние на доход",
                                signedOperationMoney(operation.knownClean()),
                                amountColor,
                            )
                        } else {
                            Text(
                                "Расчёт начисления",
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            FleetValueRow(
                                "Начислено",
                                signedOperationMoney(operation.exactGross()),
                                color = amountColor,
                            )
                            // A missing commission value is shown as a dash, not as zero.
                            FleetValueRow(
                                "Комиссия сервиса",
                                operation.aggregator?.let(::money) ?: "—",
                            )
                            FleetValueRow("Комиссия парка", operation.park?.let(::money) ?: "—")
                            // The tax rows are hidden when tax is excluded. The copy has already
                            // set tax and unpaidTax to 0, so these rows would otherwise only show
                            // zeros.
                            if (!taxExcluded) {
                                FleetValueRow("Налог удержан", operation.tax?.let(::money) ?: "—")
                            }
                            HorizontalDivider(color = muted.copy(alpha = .25f))
                            // The on-hand figure is computed from the adjusted operation, so with
                            // taxExcluded it sees zero tax.
                            FleetValueRow(
                                "На руки",
                                signedOperationMoney(operation.knownOnHand()),
                                amountColor,
                            )
                            if (!taxExcluded) {
                                FleetValueRow(
                                    "Налог к уплате",
                                    operation.unpaidTax?.let(::money) ?: "—",
                                )
                            }
                        }
                    }
                }
                item {
                    OriginalCard {
                        // The source label is fixed for every operation this screen shows.
                        FleetValueRow("Источник", "Яндекс Про")
                        FleetValueRow("Тип операции", operation.title)
                    }
                }
            }
        }
    }
}

/**
 * Draws one label/value pair. The value takes the given colour, which defaults to white to match
 * the surface's content colour.
 */
@Composable
private fun FleetValueRow(label: String, value: String, color: Color = Color.White) {
    // Any font scale above 1.2 switches to a stacked layout. For example, 1.3 stacks the label
    // above the value, while 1.0 or 1.2 keeps them side by side.
    val accessibilityTextScale = LocalDensity.current.fontScale > 1.2f
    if (accessibilityTextScale) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(label, fontSize = 14.sp)
            Text(
                value,
                color = color,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    } else {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights give the label and the value half the width each, so long text wraps
            // inside its half instead of pushing the end-aligned value off screen.
            Text(label, Modifier.weight(1f), fontSize = 14.sp)
            Text(
                value,
                Modifier.weight(1f),
                textAlign = TextAlign.End,
                color = color,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
