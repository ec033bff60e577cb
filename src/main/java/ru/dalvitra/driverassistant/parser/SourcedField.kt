/*
 * Pairs an extracted value with its source path and confidence level.
 */
package ru.dalvitra.driverassistant.parser

data class SourcedField<T>(
    val value: T,
    val sourcePath: String,
    val confidence: FieldConfidence,
)
