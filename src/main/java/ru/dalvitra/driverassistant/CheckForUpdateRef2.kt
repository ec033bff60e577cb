package ru.dalvitra.driverassistant

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same bound no-argument reference to MainActivity.checkForUpdate as CheckForUpdateRef.
 */
private class CheckForUpdateRef2(private val activity: MainActivity) :
  FunctionReferenceImpl(0, activity, MainActivity::class.java, "checkForUpdate", "checkForUpdate()V", 0), Function0<Unit> {
  override fun invoke(): Unit = activity.checkForUpdate()
}
