/*
 * Holds ready-made composable content for the shift detail screens as vals of a singleton object,
 * so each lambda is created once and the same instance is reused on every recomposition. Two of
 * them take a LazyItemScope receiver, so they can be passed as lazy list item content. The other
 * four take RowScope, the receiver type of Material3 button content slots. None of them reads
 * state: text and sizes are fixed, and the colors muted, negative and accent are referenced by
 * name.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dalvitra.driverassistant.R

/**
 * Shared stateless composable lambdas for the detail screens.
 */
public object ComposableSingletonsDetailScreens {
  /**
   * Centered caption confirming the shift is saved in history. fillMaxWidth lets TextAlign.Center
   * center the text across the whole item, because text that only wraps its own width would show
   * no centering.
   */
  internal val shiftSavedLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
          text = "Смена сохранена в истории",
          modifier = Modifier.fillMaxWidth(),
          color = muted,
          fontSize = 12.sp,
          lineHeight = 18.sp,
          textAlign = TextAlign.Center
        )
      }


  internal val shiftInsuranceLambda: @Composable RowScope.() -> Unit = {
        Text("Доля страховки")
      }


  /**
   * Destructive labels use the negative color, while the cancel label uses white. All three share
   * 16sp SemiBold, so paired dialog buttons look alike.
   */
  internal val deleteShiftLambda: @Composable RowScope.() -> Unit = {
        Text(
          text = "Удалить смену",
          color = negative,
          fontSize = 16.sp,
          fontWeight = FontWeight.SemiBold
        )
      }


  internal val addTestTripLambda: @Composable RowScope.() -> Unit = {
        Text("Добавить тестовую поездку")
      }


  internal val cancelLambda: @Composable RowScope.() -> Unit = {
        Text(
          text = "Отмена",
          color = Color.White,
          fontSize = 16.sp,
          fontWeight = FontWeight.SemiBold
        )
      }


  internal val deleteLambda: @Composable RowScope.() -> Unit = {
        Text(
          text = "Удалить",
          color = negative,
          fontSize = 16.sp,
          fontWeight = FontWeight.SemiBold
        )
      }


  /**
   * Badge row saying the value was received from the park. An 8dp gap separates the icon from the
   * text, and CenterVertically lines up the 16dp icon with the 18sp text line.
   */
  internal val receivedFromParkLambda: @Composable LazyItemScope.() -> Unit = {
        Row(modifier = Modifier,
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically
        ) {
              // contentDescription is null because the following text already states the meaning
              // for accessibility services.
              Icon(
                painter = painterResource(R.drawable.az_design_refresh_cw),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = accent
              )
              Text(
                text = "Получено от парка",
                color = accent,
                fontSize = 12.sp,
                lineHeight = 18.sp
              )
        }
      }

}
