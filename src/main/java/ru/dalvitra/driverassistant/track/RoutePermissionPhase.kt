/*
 * Phases of the per-shift permission-loss warning kept by RoutePermissionState.
 */
package ru.dalvitra.driverassistant.track

enum class RoutePermissionPhase { NONE, GRANTED, PENDING, HANDLED }
