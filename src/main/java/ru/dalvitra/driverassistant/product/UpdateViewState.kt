/*
 * Holds update screen state; busy is true while checking, downloading or verifying.
 */
package ru.dalvitra.driverassistant.product

data class UpdateViewState(
    val phase: String = "idle",
    val release: PublicRelease? = null,
    val error: String = ""
) { val busy get() = phase in listOf("checking","downloading","verifying") }
