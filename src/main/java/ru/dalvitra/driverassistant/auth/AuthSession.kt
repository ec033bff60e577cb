package ru.dalvitra.driverassistant.auth

/**
 * Returned by AuthApi.verify.
 */
data class AuthSession(
  val phone: String,
  val userId: String,
  val token: String,
  val expiresAt: Long,
)
