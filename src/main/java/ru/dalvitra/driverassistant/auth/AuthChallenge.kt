package ru.dalvitra.driverassistant.auth

/**
 * Returned by AuthApi.request.
 */
data class AuthChallenge(
  val id: String,
  val expiresAt: Long,
  val resendAt: Long,
  val delivery: String,
)
