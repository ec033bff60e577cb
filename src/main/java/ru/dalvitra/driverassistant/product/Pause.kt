/*
 * Holds a start value and an optional end that defaults to null.
 */
package ru.dalvitra.driverassistant.product

data class Pause(val start: Long, val end: Long? = null)
