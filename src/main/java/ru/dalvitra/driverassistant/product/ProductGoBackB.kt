/*
 * Captures fifteen Compose state holders and exposes them as a () -> Unit that forwards them to
 * goBack. The holders are kept by reference, so each call works on their current values rather
 * than those at construction.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class ProductGoBackB(private val shareResult: MutableState<Boolean>, private val vehicle: MutableState<Boolean>, private val profileTools: MutableState<Boolean>, private val analyticsReturn: MutableState<Boolean>, private val tripId: MutableState<String>, private val bonusId: MutableState<String>, private val details: MutableState<String>, private val noticeTarget: MutableState<String>, private val inbox: MutableState<Boolean>, private val notifications: MutableState<Boolean>, private val noticeTab: MutableIntState, private val tab: MutableIntState, private val operations: MutableState<Boolean>, private val outsideReturn: MutableState<Boolean>, private val outside: MutableState<Boolean>) : () -> Unit {
    /**
     * The order must match the constructor's. Nine Boolean, four String and two Int holders mean a
     * misordered pair would still type-check.
     */
    override fun invoke() = goBack(shareResult, vehicle, profileTools,analyticsReturn,tripId, bonusId, details, noticeTarget, inbox, notifications, noticeTab, tab, operations, outsideReturn, outside)
}
