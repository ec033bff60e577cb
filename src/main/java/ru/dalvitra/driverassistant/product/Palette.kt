package ru.dalvitra.driverassistant.product

import androidx.compose.ui.graphics.Color

// The app's dark palette. The share cards draw the same background and card colours
// (track/ShiftAnimationCard.kt).
val background = Color(0xFF0A090D)
val cardColor = Color(0xFF16151A)
val accent = Color(0xFFC993FF)
val muted = Color(0xFF9A99A2)
val negative = Color(0xFFFF453A)
val positive = Color(0xFF30D158)

// Money in the day and shift rows: earned, spent, and tips and bonuses.
val earnedGreen = Color(0xFF30D158)
val costRed = Color(0xFFFF453A)
val incomeBlue = Color(0xFF64A8FF)
