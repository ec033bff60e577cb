/*
 * Turns fifteen Compose state holders into a single no-argument callback that hands them to
 * goBack. Because the holder objects are stored rather than their contents, goBack sees whatever
 * values they hold when the callback fires.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class ProductGoBackC(private val shareResult: MutableState<Boolean>, private val vehicle: MutableState<Boolean>, private val profileTools: MutableState<Boolean>, private val analyticsReturn: MutableState<Boolean>, private val tripId: MutableState<String>, private val bonusId: MutableState<String>, private val details: MutableState<String>, private val noticeTarget: MutableState<String>, private val inbox: MutableState<Boolean>, private val notifications: MutableState<Boolean>, private val noticeTab: MutableIntState, private val tab: MutableIntState, private val operations: MutableState<Boolean>, private val outsideReturn: MutableState<Boolean>, private val outside: MutableState<Boolean>) : () -> Unit {
    /**
     * Passes every captured holder unchanged and in declaration order. Since types repeat, a
     * mixed-up position would compile silently.
     */
    override fun invoke() = goBack(shareResult, vehicle, profileTools,analyticsReturn,tripId, bonusId, details, noticeTarget, inbox, notifications, noticeTab, tab, operations, outsideReturn, outside)
}
