/*
 * Payment method for money data: either cash or cashless, nothing else.
 */
package ru.dalvitra.driverassistant.parser

enum class MoneyPaymentMethod { Cash, Cashless }
