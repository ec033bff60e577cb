/*
 * Starts the default Firebase app from options built in code; Application.onCreate runs before any
 * activity or service starts, so Firebase calls made there find it ready.
 */
package ru.dalvitra.driverassistant.product

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

open class AzimuthApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(
            this,
            FirebaseOptions.Builder()
                .setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
                .setApiKey("YOUR_FIREBASE_API_KEY")
                .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                .setGcmSenderId("YOUR_GCM_SENDER_ID")
                .build()
        )
    }
}
