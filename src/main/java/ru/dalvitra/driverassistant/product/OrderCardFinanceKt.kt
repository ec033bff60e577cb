/*
 * Declares a formula tag string and a twelve-hour span in milliseconds.
 */
@file:JvmName("OrderCardFinanceKt")

package ru.dalvitra.driverassistant.product

const val ORDER_CARD_FORMULA = "azimuth-order-preview-v4"

const val ORDER_PLAN_MILLIS = 12 * 60 * 60_000L
