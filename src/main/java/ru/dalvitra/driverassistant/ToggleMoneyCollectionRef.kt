package ru.dalvitra.driverassistant

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument reference to MainActivity.toggleMoneyCollection; invoke runs it on the held
 * activity.
 */
internal class ToggleMoneyCollectionRef(private val activity: MainActivity) :
  FunctionReferenceImpl(
    0,
    activity,
    MainActivity::class.java,
    "toggleMoneyCollection",
    "toggleMoneyCollection()V",
    0,
  ),
  Function0<Any?> {
  override fun invoke(): Any? = activity.toggleMoneyCollection()
}
