@file:JvmName("ManualIncomeKt")

package ru.dalvitra.driverassistant.product

// Replaces an income with the same id, or appends it.
fun Shift.putIncome(income: ManualIncome) = copy(incomes = incomes.filterNot { it.id == income.id } + income)
