package ru.dalvitra.driverassistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is kept in one val, so every use shares a single instance and none is rebuilt on
 * recomposition.
 */
object ComposableSingletons {
  internal val lambda834087224: @Composable RowScope.() -> Unit = @Composable {
    Text("Вернуться в Azimuth")
  }

  internal val lambda1141772206: @Composable RowScope.() -> Unit = @Composable {
    Text("Открыть настройки Accessibility")
  }

  internal val lambda270950607: @Composable RowScope.() -> Unit = @Composable {
    Text("Тест JavaScript API")
  }

  /**
   * This one has no RowScope receiver, so it only fits plain composable slots.
   */
  internal val lambda1177777381: @Composable () -> Unit = @Composable {
    Text("Одноразовый код подключения")
  }

  internal val lambda317908401: @Composable RowScope.() -> Unit = @Composable {
    Text("Подключить удалённую диагностику")
  }

  internal val lambda599870992: @Composable RowScope.() -> Unit = @Composable {
    Text("Удалить все локальные сессии")
  }
}
