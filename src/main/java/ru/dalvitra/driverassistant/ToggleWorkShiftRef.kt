package ru.dalvitra.driverassistant

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument reference to MainActivity.toggleWorkShift; invoke runs it on the held
 * activity.
 */
internal class ToggleWorkShiftRef(private val activity: MainActivity) :
  FunctionReferenceImpl(0, activity, MainActivity::class.java, "toggleWorkShift", "toggleWorkShift()V", 0), Function0<Any?> {
  override fun invoke(): Any? = activity.toggleWorkShift()
}
