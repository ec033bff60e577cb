/*
 * Screen state of the park profile: Unknown, Standalone, or Connected, where Connected holds
 * ready-formatted display strings and any of them may be null.
 */
package ru.dalvitra.driverassistant.product

/**
 * Состояние профиля парка для экрана.
 */
internal sealed interface ParkProfileUi {
    data object Unknown : ParkProfileUi
    data object Standalone : ParkProfileUi
    data class Connected(
        val fullName: String? = null,
        val balance: String? = null,
        val vehicle: String? = null,
        val vehicleDetails: String? = null,
        val status: String? = null,
        val updatedAt: String? = null,
    ) : ParkProfileUi
}
