package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Captures the back-navigation state holders and forwards them to goBack on every call. Arguments
 * must stay in goBack's parameter order: many neighbours share types, so a swap would still
 * compile.
 */
internal class ProductAppGoBack(private val showProfileTools: Boolean,private val legacyBack: () -> Unit,private val shareResult: MutableState<Boolean>,private val vehicle: MutableState<Boolean>,private val profileTools: MutableState<Boolean>,private val analyticsReturn: MutableState<Boolean>,private val tripId: MutableState<String?>,private val bonusId: MutableState<String?>,private val details: MutableState<String?>,private val noticeTarget: MutableState<String?>,private val inbox: MutableState<Boolean>,private val notifications: MutableState<Boolean>,private val noticeTab: MutableIntState,private val tab: MutableIntState,private val operations: MutableState<Boolean>,private val outsideReturn: MutableState<Boolean>,private val outside: MutableState<Boolean>) : () -> Unit { override fun invoke() { goBack(showProfileTools, legacyBack, shareResult, vehicle, profileTools, analyticsReturn, tripId, bonusId, details, noticeTarget, inbox, notifications, noticeTab, tab, operations, outsideReturn, outside) } }
