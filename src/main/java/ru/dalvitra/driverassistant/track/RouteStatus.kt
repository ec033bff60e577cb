/*
 * Declares the five route statuses as a plain enum.
 */
package ru.dalvitra.driverassistant.track

enum class RouteStatus { MOVING, PAUSE, GAP, EMPTY, FINISHED }
