/*
 * Exposes the GraphiteMap style string through a top-level function taking a Context.
 */
package ru.dalvitra.driverassistant.track

import android.content.Context

fun graphiteStyle(context: Context): String = GraphiteMap.style(context)
