package ru.dalvitra.driverassistant.product

/**
 * A plain class, so two claims on the same hint are never equal.
 */
class HintClaim(val hint: ContextHint)
