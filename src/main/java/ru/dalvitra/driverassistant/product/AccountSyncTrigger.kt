/*
 * Enumerates the three triggers that distinguish why an account sync starts.
 */
package ru.dalvitra.driverassistant.product

enum class AccountSyncTrigger {
    EXPLICIT,
    FOREGROUND,
    PERIODIC,
}
