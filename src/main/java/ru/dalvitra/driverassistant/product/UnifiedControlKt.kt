/*
 * Supplies an inert UnifiedControl to compositions without a provider.
 */
@file:JvmName("UnifiedControlKt")

package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.staticCompositionLocalOf

internal val LocalUnifiedControl = staticCompositionLocalOf { UnifiedControl() }
