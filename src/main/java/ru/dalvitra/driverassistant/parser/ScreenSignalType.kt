/*
 * Lists nine screen signal kinds: offer, trip-step and online-status actions, plus a paid-waiting
 * indicator.
 */
package ru.dalvitra.driverassistant.parser

enum class ScreenSignalType {
    OfferActions,
    ProceedAction,
    ArrivedAction,
    StartTripAction,
    PaidWaitingIndicator,
    FinishTripAction,
    DoneAction,
    GoOnlineAction,
    GoOfflineAction,
}
