/*
 * Holds fixed composable lambdas for the shift screens as vals on one object, so each lambda is
 * created once and the same instance is handed to every caller. The receiver type of each lambda
 * shows the slot it fits: RowScope for button content, LazyItemScope for lazy-list items,
 * BoxWithConstraintsScope for the title that needs the available width, and ColumnScope for card
 * bodies. The lambdas keep no state of their own. They read the shared accent, muted and cardColor
 * values only when they run. noTripsItem is the one lambda that nests another, passing
 * noTripsCardContent to OriginalCard.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dalvitra.driverassistant.R

/**
 * Each member is a constant slot lambda and takes no parameters, so any varying text or counts
 * must be supplied by the caller rather than added here.
 */
internal object ComposableSingletonsShiftScreens {

	/**
	 * Button label in a RowScope slot that reads "Continue waiting".
	 */
	val continueWaitingButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Продолжить ожидание")
    }

	/**
	 * Receiver-less lambda, so it can fill a slot that offers no layout scope. It asks whether to
	 * continue waiting after history was restored.
	 */
	val historyRestoredText: @Composable () -> Unit = {
        Text("История восстановлена. Продолжить ожидание?")
    }

	/**
	 * Needs BoxWithConstraintsScope so that maxWidth exists. fittedFontSize gets the text, the
	 * 24sp bold base style and that width, and returns a number used for both fontSize and a
	 * lineHeight 1.3 times larger. For example, 24 gives 24sp and 31.2sp, and 20 gives 20sp and
	 * 26sp. The measured string and the shown string are the same literal, and maxLines = 1 keeps
	 * the title on one line.
	 */
	val shiftTitle: @Composable BoxWithConstraintsScope.() -> Unit = {
                            val titleStyle = MaterialTheme.typography.titleLarge.copy(
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold
                            )
                            val titleText = "Смена"
                            val titleFontSize = fittedFontSize(
                                text = titleText,
                                base = titleStyle,
                                maxWidth = maxWidth
                            )
                            Text(
                                "Смена",
                                maxLines = 1,
                                style = titleStyle.copy(
                                    fontSize = titleFontSize.sp,
                                    lineHeight = (titleFontSize * 1.3f).sp
                                )
                            )
                        }

	/**
	 * The 20dp icon and the 7dp spacer come before the 14sp label inside the caller's button row.
	 * The icon uses the accent tint and has no content description, because the "Radar" text next
	 * to it already names the button.
	 */
	val radarButtonContent: @Composable RowScope.() -> Unit = {
                                Icon(
                                    painterResource(R.drawable.az_design_radar),
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = accent
                                )
                                Spacer(Modifier.width(7.dp))
                                Text(
                                    "Радар",
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 20.sp
                                )
                            }

	/**
	 * A 36dp dark circle with a centred 20dp icon, which leaves 8dp of background on every side.
	 */
	val profileButtonIcon: @Composable () -> Unit = {
                                Box(
                                    Modifier
                                        .size(36.dp)
                                        .background(
                                            Color(0xFF1D1726),
                                            CircleShape
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Unlike the radar icon, this one has a content description
                                    // ("Profile"), because it is the only content of its button.
                                    Icon(
                                        painterResource(R.drawable.az_profile_user),
                                        contentDescription = "Профиль",
                                        modifier = Modifier.size(20.dp),
                                        tint = accent
                                    )
                                }
                            }

	/**
	 * Placeholder list item shown in place of shift results. heightIn sets a floor of 195dp, not a
	 * fixed height. At default font scale, a two-line message measures about 28 + 16 + 40 + 64
	 * padding = 148dp, so the floor wins and Arrangement.Center splits the spare 47dp above and
	 * below.
	 */
	val emptyShiftItem: @Composable LazyItemScope.() -> Unit = {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 195.dp)
                            .background(
                                cardColor,
                                RoundedCornerShape(36.dp)
                            )
                            .padding(
                                horizontal = 24.dp,
                                vertical = 32.dp
                            ),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Image does not tint by itself, so the muted colour is applied through a
                        // ColorFilter.
                        Image(
                            painter = painterResource(R.drawable.az_design_chart_no_axes_combined),
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            colorFilter = ColorFilter.tint(muted)
                        )
                        // The 16dp gap separates the icon from the message.
                        Spacer(Modifier.height(16.dp))
                        // widthIn caps the message at 245dp, so on wide cards it wraps into
                        // centred lines instead of one long row.
                        Text(
                            "Здесь появятся результаты твоей первой смены.",
                            modifier = Modifier.widthIn(max = 245.dp),
                            color = muted,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }

	/**
	 * Bold 20sp header item that opens the trips section.
	 */
	val tripsTitleItem: @Composable LazyItemScope.() -> Unit = {
                Text("Поездки", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }

	/**
	 * Small muted note telling the driver that park mode shows test data.
	 */
	val parkModeNoteItem: @Composable LazyItemScope.() -> Unit = {
                Text(
                    "Режим парка · тестовые данные",
                    color = muted,
                    fontSize = 12.sp
                )
            }

	/**
	 * Note that the shown times are provisional. It sets an 18sp line height so that wrapped lines
	 * keep even spacing.
	 */
	val provisionalTimeNoteItem: @Composable LazyItemScope.() -> Unit = {
                Text(
                    "Время предварительное",
                    color = muted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }

	/**
	 * Body for OriginalCard: a semibold headline followed by a muted line saying trips appear
	 * after the park data updates.
	 */
	val noTripsCardContent: @Composable ColumnScope.() -> Unit = {
                        Text("Пока нет поездок", fontWeight = FontWeight.SemiBold)
                        Text(
                            "Поездки появятся после обновления данных парка.",
                            color = muted,
                            fontSize = 14.sp
                        )
                    }

	/**
	 * The body reads `noTripsCardContent` only when it runs, not while the object initialises, so the order
	 * of declarations here does not matter.
	 */
	val noTripsItem: @Composable LazyItemScope.() -> Unit = {
                OriginalCard(
                    content = noTripsCardContent
                )
            }

	/**
	 * "+ Expense" label for the caller's button row.
	 */
	val addExpenseButtonLabel: @Composable RowScope.() -> Unit = {
                                    Text("+ Расход")
                                }

	/**
	 * "All operations" label for a button row.
	 */
	val allOperationsButtonLabel: @Composable RowScope.() -> Unit = {
                Text("Все операции")
            }
}
