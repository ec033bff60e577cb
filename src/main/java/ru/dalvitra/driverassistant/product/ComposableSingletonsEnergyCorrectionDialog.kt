/*
 * Keeps the energy correction dialog's two button labels and its title as single lambda instances
 * in an object, reused across recompositions.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared stateless composable lambdas for the energy correction dialog.
 */
public object ComposableSingletonsEnergyCorrectionDialog {
  internal val applyChangesLambda: @Composable RowScope.() -> Unit = {
        Text("Применить изменения")
      }


  internal val returnToInputLambda: @Composable RowScope.() -> Unit = {
        Text("Вернуться к вводу")
      }


  /**
   * Has no receiver, unlike the RowScope button labels, so it fits a title slot that is not a Row.
   */
  internal val energyCorrectionTitleLambda: @Composable () -> Unit = {
        Text("Исправление энергии")
      }

}
