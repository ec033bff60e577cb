package ru.dalvitra.driverassistant.parser

/** A single order row read from a money screen, with its source path. */
data class MoneyOrderRow(
    val time: String,
    val incomeKopecks: Int,
    val sourcePath: String,
)
