package ru.dalvitra.driverassistant.product

import com.google.firebase.FirebaseApp

/**
 * Robolectric uses this in place of AzimuthApplication (robolectric.properties): it builds a new
 * application for every test in one process, where a device builds one per process, so the
 * default FirebaseApp of the previous test is cleared first.
 */
class TestAzimuthApplication : AzimuthApplication() {
    override fun onCreate() {
        FirebaseApp.clearInstancesForTest()
        super.onCreate()
    }
}
