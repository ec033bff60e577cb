/*
 * Confidence levels for a parsed field; Confirmed is the only level.
 */
package ru.dalvitra.driverassistant.parser

enum class FieldConfidence { Confirmed }
