/*
 * Draws one lazy-list column of a bar chart for the given index: a bar scaled from the point's
 * metric value against a shared extent, an optional zero line, a value label over the highlighted
 * column, and a caption underneath. A tap writes the index into shared mutable states, and the
 * caller passes a new highlight on recomposition. Bars and labels are placed by vertical offsets
 * measured from the top of a fixed-height plot box.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Each instance acts as the composable item lambda for the lazy list and is called with the item
 * index. All columns share the same extent, negative flag and spacing, so their bars line up on
 * one baseline.
 */
class AnalyticsBarItem(
    private val items: List<AnalyticsPoint>,
    private val chartMetric: String,
    private val highlight: Int,
    private val periodChosenDelegate: MutableState<Boolean>,
    private val chartMode: String,
    private val selectedIdDelegate: MutableState<Int?>,
    private val shifts: List<Shift>,
    private val dayDelegate: MutableState<Int?>,
    private val periods: List<AnalyticsPeriod>,
    private val plotHeight: Dp,
    private val topRoom: Dp,
    private val bottomRoom: Dp,
    private val extent: BigDecimal,
    private val negative: Boolean,
    private val labelHeights: List<Dp>,
    private val labelStyle: TextStyle,
) : @Composable LazyItemScope.(Int) -> Unit {

        @Composable
        override fun invoke(
            scope: LazyItemScope,
            index: Int,
        ) {
            // The index must be valid for items. When the column is highlighted, it must also be
            // valid for labelHeights.
            val point = items[index]
            // A point with no value for the metric is treated as zero. It gets no bar, but it can
            // still be selected and labelled.
            val absent = point.value(chartMetric) == null
            val value = if (absent) BigDecimal.ZERO else barValue(chartMetric, point)
            val selected = index == highlight
            // A click sets periodChosenDelegate to true and writes the same index into both
            // selectedIdDelegate and dayDelegate.
            Column(
                modifier = Modifier
                    .width(width = 60.dp)
                    .selectable(
                        selected = selected,
                        enabled = true,
                        role = Role.Button,
                        onClick = {
                            periodChosenDelegate.value = true
                            selectedIdDelegate.value = index
                            dayDelegate.value = index
                        },
                    )
                    .testTag(tag = "analytics-point-$index")
                    .semantics(
                        mergeDescendants = false,
                        properties = {},
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The box height is plotHeight plus topRoom plus bottomRoom. The bar height
                // divides by extent, so a zero extent makes BigDecimal.divide throw
                // ArithmeticException. The scale is 150 dp when negatives exist and 144 dp
                // otherwise. For example, a value of 50 with an extent of 200 and no negatives
                // gives 0.25 × 144 = 36 dp. A zero value that is selected still gets 2 dp.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(height = plotHeight + topRoom + bottomRoom),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Bar length relative to the largest magnitude; non-zero or selected bars keep a minimal height
                    val barHeight = (value.abs().divide(extent, 8, RoundingMode.HALF_UP).toFloat() * if (negative) 150 else 144)
                        .coerceAtLeast(minimumValue = if (value.signum() == 0 && !selected) 0f else 2f)
                    // Position of the zero line inside the plot
                    val baseline = if (negative) 150f else 144f
                    // The zero line is drawn only when negatives exist, at topRoom + 150 dp, which
                    // leaves room under it for bars pointing down.
                    if (negative) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(height = 1.dp)
                                .offset(y = topRoom + baseline.dp)
                                .background(color = muted),
                        )
                    }
                    if (!absent) {
                        // A negative value keeps the negative colour even when selected. Otherwise
                        // the bar uses accent when selected and a fixed colour when not.
                        val barColor = if (value.signum() < 0) ru.dalvitra.driverassistant.product.negative else if (selected) accent else Color(color = 4281676348)
                        // Positive bars end at the baseline, so their top is the baseline minus
                        // the bar height: 144 − 36 = 108 dp below topRoom in the example. Negative
                        // bars start at the baseline and extend downward.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(height = barHeight.dp)
                                .offset(y = topRoom + (if (value.signum() < 0) baseline else baseline - barHeight).dp)
                                .background(
                                    color = barColor,
                                    shape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp),
                                )
                                .testTag(tag = "analytics-bar-$index"),
                        )
                    }
                    // The label sits 7 dp past the bar's end. Above positive bars it is lifted by
                    // its measured height from labelHeights, so its bottom edge, rather than its
                    // top, lands 7 dp above the bar.
                    if (selected) {
                        Text(
                            text = point.formatted(chartMetric),
                            modifier = Modifier
                                .fillMaxWidth()
                                .offset(y = topRoom + if (value.signum() < 0) (baseline + barHeight + 7).dp else (baseline - barHeight - 7).dp - labelHeights[index])
                                .testTag(tag = "analytics-label-$index"),
                            color = Color.White,
                            textAlign = TextAlign.Center,
                            style = labelStyle,
                        )
                    }
                }
                // The caption drops every period from the point's label and uses the accent colour
                // when the column is selected.
                Text(
                    text = point.label.replace(oldValue = ".", newValue = ""),
                    modifier = Modifier.padding(top = 8.dp),
                    color = if (selected) accent else muted,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                )
            }
        }
    }
