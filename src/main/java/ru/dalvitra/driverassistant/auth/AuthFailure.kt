package ru.dalvitra.driverassistant.auth

/**
 * code is also the exception message; retryAfter is 0 unless a wait is given.
 */
class AuthFailure(
  val code: String,
  val retryAfter: Long = 0,
) : Exception(code)
