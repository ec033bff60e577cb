/*
 * Bundles fifteen Compose state holders into one no-argument callback that passes them all to
 * goBack when run. It keeps the holders, not snapshots of their values, so goBack sees the values
 * current at call time.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class ProductGoBackA(private val shareResult: MutableState<Boolean>, private val vehicle: MutableState<Boolean>, private val profileTools: MutableState<Boolean>, private val analyticsReturn: MutableState<Boolean>, private val tripId: MutableState<String>, private val bonusId: MutableState<String>, private val details: MutableState<String>, private val noticeTarget: MutableState<String>, private val inbox: MutableState<Boolean>, private val notifications: MutableState<Boolean>, private val noticeTab: MutableIntState, private val tab: MutableIntState, private val operations: MutableState<Boolean>, private val outsideReturn: MutableState<Boolean>, private val outside: MutableState<Boolean>) : () -> Unit {
    /**
     * Arguments follow the constructor's order. Many share a type, so swapping two would still
     * compile but pass the wrong state.
     */
    override fun invoke() = goBack(shareResult, vehicle, profileTools,analyticsReturn,tripId, bonusId, details, noticeTarget, inbox, notifications, noticeTab, tab, operations, outsideReturn, outside)
}
