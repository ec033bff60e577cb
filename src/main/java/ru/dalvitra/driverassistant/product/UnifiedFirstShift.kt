/*
 * Converts a user's first shift into the unified account format, either by importing park fleet
 * history or by legacy activation. start checks the local account state and the caller's expected
 * snapshot, then reads the server state and park profile over the network. After each network call
 * it re-checks that the signed-in session has not changed. Writes happen inside one account
 * transaction, which first compares the stored data with the expected snapshot. Everything runs
 * under the shared sync lock.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONObject
import ru.dalvitra.driverassistant.auth.AuthSession

class UnifiedFirstShift(
    private val database: ProductDatabase,
    private val api: AccountSyncApi, private val installation: String,
    private val session: () -> AuthSession?, private val clock: () -> Long = { System.currentTimeMillis() },
) {
    fun start(
        expectedHistory: ProductSnapshot, shift: Shift, confirmedAt: Long, hintId: String? = null,
        backup: (String, String) -> Unit,
    ): UnifiedSnapshot = synchronized(AccountSyncEngine.lock) {
        // Rejects calls made while a database transaction is already open; the writes below run in
        // their own account transaction.
        require(!database.writableDatabase.inTransaction())
        val started = session()
            ?: throw IllegalArgumentException("Данные изменились. Откройте смену заново")
        val accounts = AccountSyncStore(database)
        val account = accounts.state()
        // Continues only for an account owned by the session user that is unlocked and has no
        // claim and no pending change.
        if (account.owner != started.userId || account.locked || account.claim != null ||
            account.pending != null
        ) throw IllegalArgumentException("Данные изменились. Откройте смену заново")
        require(UnifiedAccountStorage(database).read() == null)
        require(expectedHistory.dayBook == null && expectedHistory.unified == null)
        require(expectedHistory.shifts.none { it.endedAt == null })
        require(expectedHistory.shifts.none { it.id == shift.id })
        // requireLive after each network call rejects the result if the user signed out or
        // switched accounts while the request ran.
        val state = api.state(started.token).also { requireLive(started) }
        val decision = AccountingPolicy.decode(state)
        require(decision.status == "legacy") { "Сначала подтвердите начало учёта" }
        // The server must report schema 1, support snapshot version 9 or later and allow writes.
        // Its generation and revision must also match the local account; a mismatch means the
        // server changed since the last sync.
        val canActivate = state.number("schema_version") == 1L &&
            state.number("max_snapshot_version") >= 9L &&
            state.flag("can_write") && state.number("generation") == account.generation &&
            state.number("revision") == account.server
        if (!canActivate) throw IllegalArgumentException("Данные изменились. Откройте смену заново")
        val membership = requireNotNull(api.parkProfile(started.token)).also { requireLive(started) }
        // With a hint, the received park membership is stored first, and only while the current
        // session token matches the starting one.
        if (hintId != null) FleetShiftStore(database).receive(
            membership, started, clock(), account.generation,
        ) { session()?.token == started.token }
        // The time is passed in seconds: a clock of 5_250 ms becomes 5.
        val profile = decodeParkProfile(membership, started.userId, clock() / 1_000)
        // Aborts on an unknown profile, or when the shift's standalone flag disagrees with the
        // park profile.
        if (profile == ParkProfileUi.Unknown || shift.standalone !=
            (profile == ParkProfileUi.Standalone)
        ) throw IllegalArgumentException("Данные изменились. Откройте смену заново")
        // A null binding_id means there is no fleet binding, and a connected park must have one.
        val binding = if (membership.isNull("binding_id")) null else
            UnifiedFleetImport.binding(membership, started.userId)
        if (profile is ParkProfileUi.Connected) require(binding != null)
        // Without a binding, any order or outside entry sourced from yandex_fleet fails with a
        // prompt to refresh park data.
        if (binding == null) require(expectedHistory.orders.none { it.incoming.source == "yandex_fleet" } &&
            expectedHistory.outside.none { it.incoming.source == "yandex_fleet" }) { "Обновите данные парка" }
        val config = requireNotNull(expectedHistory.config)
        val insurance = InsuranceLedger.setting(config, confirmedAt)
        // The terms apply from the day of confirmedAt in the configured zone, with rent and
        // insurance minutes set to 0.
        val terms = DayTerms(
            from = OutsideOperations.today(confirmedAt, config.zone), rent = config.rent, rentMinute = 0,
            insurance = insurance.amount, insurancePeriod = insurance.period, insuranceMinute = 0,
            insuranceIncluded = config.insuranceIncludedInRent,
            maintenancePrice = config.maintenancePrice,
            maintenanceIntervalKm = config.maintenanceIntervalKm,
            maintenanceIncluded = config.maintenanceIncludedInRent,
        )
        // The command id comes from the shift id: shift "s1" gives "first:s1".
        val command = UnifiedShiftCommand(
            "first:${shift.id}", "start", shift.id, confirmedAt,
            odometer = shift.startOdometer,
        )
        accounts.transaction {
            requireLive(started)
            // Compares encoded snapshots, so any change to local data since the caller read it
            // aborts the start.
            require(AccountSnapshot.encode(database.load()) == AccountSnapshot.encode(expectedHistory)) {
                "Данные изменились. Откройте смену заново"
            }
            // Connected parks on a recent enough server import the fleet history; all others use legacy activation.
            fun activate(): UnifiedSnapshot {
                val storage = UnifiedAccountStorage(database)
                val canApply = profile is ParkProfileUi.Connected
                // Fleet history import needs a connected park, server support for snapshot version
                // 10 and an eligible history. Otherwise, including a connected park on a version-9
                // server, legacy activation runs.
                if (canApply && state.number("max_snapshot_version") >= 10L &&
                    UnifiedFleetHistory.eligible(expectedHistory)
                ) {
                    val value = storage.activateFleetHistory(
                        account, installation, requireNotNull(binding), confirmedAt, backup,
                    )
                    // Confirming the start must yield no conflicts. Presence is then applied, the
                    // result is saved with the account state read inside the transaction, and the
                    // start draft is cleared.
                    val confirmed = UnifiedShiftActions.confirm(value, command, confirmedAt)
                        .also { require(it.conflicts.isEmpty()) }.value
                    val activated =
                        UnifiedFleetImport.presence(confirmed, membership, started.userId, clock(), emptySet())
                    storage.save(activated, accounts.state(), installation)
                    database.saveDraft("start", null)
                    return activated
                }
                return storage.activateLegacy(
                    account, installation, terms, command, binding, canApply,
                    { value ->
                        if (binding == null) value else runCatching {
                            UnifiedFleetImport.presence(value, membership, started.userId, clock(), emptySet())
                        }.getOrDefault(value)
                    },
                    backup,
                )
            }
            // With a hint, activation runs inside FleetShiftStore.act. If that callback never
            // runs, result stays null and requireNotNull throws.
            val value = if (hintId == null) activate() else {
                var result: UnifiedSnapshot? = null
                FleetShiftStore(database).act(started, hintId, "start", clock(), {
                    session()?.token == started.token
                }) { result = activate() }
                requireNotNull(result)
            }
            // The session is checked once more before the transaction block returns, so a sign-out
            // during activation throws from inside it.
            requireLive(started)
            value
        }
    }

    // Passes only when a session exists with the same token and user id as the starting one.
    private fun requireLive(expected: AuthSession) {
        val current = session()
        require(current != null && current.token == expected.token && current.userId == expected.userId) {
            "Данные изменились. Откройте смену заново"
        }
    }
}
