package ru.dalvitra.driverassistant.product

/**
 * Identity of one target occurrence. The store's active slot holds this token, so several
 * targets sharing a [ContextHint] never present the popup at the same time. A plain class, so
 * two claims on the same hint are never equal.
 */
class HintClaim(val hint: ContextHint)
