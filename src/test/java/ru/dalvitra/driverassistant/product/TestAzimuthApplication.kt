package ru.dalvitra.driverassistant.product

import androidx.core.content.FileProvider
import com.google.firebase.FirebaseApp

/**
 * Robolectric uses this in place of AzimuthApplication (robolectric.properties): it builds a new
 * application for every test in one process, where a device builds one per process, so the
 * default FirebaseApp of the previous test is cleared first, and so are the roots that
 * FileProvider keeps in a static cache (each test has a new data dir; the old roots refuse its files).
 */
class TestAzimuthApplication : AzimuthApplication() {
    override fun onCreate() {
        FirebaseApp.clearInstancesForTest()
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        super.onCreate()
    }
}
