/*
 * Validation and retry rules for fleet-status push payloads.
 */
@file:JvmName("FleetPushKt")

package ru.dalvitra.driverassistant.product

import java.util.UUID

/**
 * Exactly three keys are allowed, and event_id must already be in canonical lowercase UUID form. A
 * parse error gives false.
 */
fun validFleetPush(data: Map<String, String>): Boolean = runCatching {
    data.keys == setOf("type", "version", "event_id") && data["type"] == "fleet_status" &&
        data["version"] == "1" && UUID.fromString(data["event_id"]).toString() == data["event_id"]
}.getOrDefault(false)

/**
 * A null code retries while fresh. The four listed codes never retry.
 */
fun retryFleetPush(received: Long, now: Long, code: String?) =
    freshFleetPush(received, now) && code !in setOf(
        "unauthorized", "reauth_required", "writer_revoked", "account_deleted"
    )

// A push stays usable for two minutes after it was received.
fun freshFleetPush(received: Long, now: Long) =
    now - received in 0L..120_000L
