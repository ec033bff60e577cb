/*
 * Holds shared composable lambdas that each draw one fixed Russian text label. Screens pass them
 * as content slots: the RowScope values fit button content, which Material3 lays out in a row.
 */
package ru.dalvitra.driverassistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletons {
  internal val returnToAzimuthButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Вернуться в Azimuth")
  }

  internal val accessibilitySettingsButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Открыть настройки Accessibility")
  }

  internal val javaScriptApiTestButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Тест JavaScript API")
  }

  /**
   * Unlike the other labels, this lambda takes no RowScope receiver, matching the plain composable
   * signature that a text field label slot expects.
   */
  internal val pairingCodeFieldLabel: @Composable () -> Unit = @Composable {
    Text("Одноразовый код подключения")
  }

  internal val remoteDiagnosticsButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Подключить удалённую диагностику")
  }

  internal val deleteAllSessionsButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Удалить все локальные сессии")
  }
}
