/*
 * Defines two shift states, Active and Completed, with no other fields or methods.
 */
package ru.dalvitra.driverassistant.collector

enum class WorkShiftStatus {
    Active,
    Completed,
}
