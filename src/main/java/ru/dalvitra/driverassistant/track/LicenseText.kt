package ru.dalvitra.driverassistant.track

import android.content.Context

/** Тексты лицензий тёмного стиля и OpenFreeMap из assets, разделённые пустой строкой. */
internal fun loadLicenseText(context: Context): String =
    listOf("DARK-STYLE-LICENSE.md", "OPENFREEMAP-LICENSE.md").joinToString("\n\n") { resource ->
        context.assets.open("maps/$resource").bufferedReader().use { it.readText() }
    }
