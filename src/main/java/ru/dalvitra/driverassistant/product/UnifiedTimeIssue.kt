package ru.dalvitra.driverassistant.product

/** Explanation of a time input issue, with an instruction and its target. */
data class UnifiedTimeIssue(val explanation: String, val instruction: String, val target: String)
