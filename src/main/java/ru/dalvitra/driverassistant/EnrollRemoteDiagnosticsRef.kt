package ru.dalvitra.driverassistant

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument reference to MainActivity.enrollRemoteDiagnostics; invoke runs it on the held
 * activity.
 */
internal class EnrollRemoteDiagnosticsRef(private val activity: MainActivity) :
  FunctionReferenceImpl(
    0,
    activity,
    MainActivity::class.java,
    "enrollRemoteDiagnostics",
    "enrollRemoteDiagnostics()V",
    0,
  ),
  Function0<Any?> {
  override fun invoke(): Any? = activity.enrollRemoteDiagnostics()
}
