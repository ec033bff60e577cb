/*
 * Handles Firebase messaging callbacks. A new token schedules an account sync, and a message that
 * passes validFleetPush schedules a fleet push job keyed by its event_id, flagged when the message
 * has high priority.
 */
package ru.dalvitra.driverassistant.product

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives fleet push hints and schedules their import. */
class FleetMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        AccountSyncJob.schedule(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (!validFleetPush(message.data)) return
        FleetPushJob.schedule(
            this, requireNotNull(message.data["event_id"]),
            high = message.priority == RemoteMessage.PRIORITY_HIGH
        )
    }
}
