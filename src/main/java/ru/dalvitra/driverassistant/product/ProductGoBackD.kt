/*
 * Groups fifteen Compose state holders into a () -> Unit whose invocation passes them all to
 * goBack. The class stores the holder objects, so values changed after construction are what
 * goBack receives.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class ProductGoBackD(private val shareResult: MutableState<Boolean>, private val vehicle: MutableState<Boolean>, private val profileTools: MutableState<Boolean>, private val analyticsReturn: MutableState<Boolean>, private val tripId: MutableState<String>, private val bonusId: MutableState<String>, private val details: MutableState<String>, private val noticeTarget: MutableState<String>, private val inbox: MutableState<Boolean>, private val notifications: MutableState<Boolean>, private val noticeTab: MutableIntState, private val tab: MutableIntState, private val operations: MutableState<Boolean>, private val outsideReturn: MutableState<Boolean>, private val outside: MutableState<Boolean>) : () -> Unit {
    /**
     * Keep this argument list in the constructor's order. Same-typed holders would still compile
     * if two were swapped by mistake.
     */
    override fun invoke() = goBack(shareResult, vehicle, profileTools,analyticsReturn,tripId, bonusId, details, noticeTarget, inbox, notifications, noticeTab, tab, operations, outsideReturn, outside)
}
