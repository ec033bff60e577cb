/*
 * Declares one top-level compile-time integer constant.
 */
package ru.dalvitra.driverassistant.product

/**
 * Being const, its value is inlined wherever it is used.
 */
const val DAILY_COST_VERSION = 1
