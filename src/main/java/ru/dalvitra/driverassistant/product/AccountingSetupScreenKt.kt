package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.withFrameNanos

// прокручивает к полю ошибки, если не идёт операция
private suspend fun bringErrorIntoView(busy: Boolean, errorView: BringIntoViewRequester) {
    if (busy) return
    // дождаться следующего кадра
    withFrameNanos {}
    errorView.bringIntoView()
}
