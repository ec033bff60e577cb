/*
 * Packages the product screen's back step as a zero-argument function object. It keeps two fixed
 * inputs, whether profile tools are shown and a fallback back action, plus the screen's mutable
 * state holders. Each call forwards all of them to productAppGoBack. Because it stores the holders
 * rather than their values, productAppGoBack sees the state as it is at call time, and its writes
 * reach the screen. The FunctionReferenceImpl base gives the object the arity, name and JVM
 * signature of a reference to goBack.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// Reference to ProductApp's local goBack function, bound to the screen state it reads and resets.
internal class ProductAppGoBackAction(
    private val showProfileTools: Boolean,
    private val legacyBack: () -> Unit,
    private val shareResult: MutableState<Boolean>,
    private val vehicle: MutableState<Boolean>,
    private val profileTools: MutableState<Boolean>,
    private val analyticsReturn: MutableState<Boolean>,
    private val tripId: MutableState<String>,
    private val bonusId: MutableState<String>,
    private val details: MutableState<String>,
    private val noticeTarget: MutableState<String>,
    private val inbox: MutableState<Boolean>,
    private val notifications: MutableState<Boolean>,
    private val noticeTab: MutableIntState,
    private val tab: MutableIntState,
    private val operations: MutableState<Boolean>,
    private val outsideReturn: MutableState<Boolean>,
    private val outside: MutableState<Boolean>,
) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "goBack", "ProductApp\$goBack(ZLkotlin/jvm/functions/Function0;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableIntState;Landroidx/compose/runtime/MutableIntState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V", 0), Function0<Unit> {
    // Callers that only know a () -> Unit, such as a back handler, reach the same logic as a
    // direct goBack call.
    override fun invoke() = goBack()
    // Named arguments keep each holder tied to its parameter. Many holders share the same
    // MutableState type, so a positional swap would still compile and would act on the wrong
    // state.
    fun goBack() = productAppGoBack(
        showProfileTools = showProfileTools,
        legacyBack = legacyBack,
        shareResult = shareResult,
        vehicle = vehicle,
        profileTools = profileTools,
        analyticsReturn = analyticsReturn,
        tripId = tripId,
        bonusId = bonusId,
        details = details,
        noticeTarget = noticeTarget,
        inbox = inbox,
        notifications = notifications,
        noticeTab = noticeTab,
        tab = tab,
        operations = operations,
        outsideReturn = outsideReturn,
        outside = outside
    )
}
