package ru.dalvitra.driverassistant

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument reference to MainActivity.checkForUpdate; invoke runs it on the held activity.
 */
internal class CheckForUpdateRef(private val activity: MainActivity) :
  FunctionReferenceImpl(0, activity, MainActivity::class.java, "checkForUpdate", "checkForUpdate()V", 0), Function0<Any?> {
  override fun invoke(): Any? = activity.checkForUpdate()
}
