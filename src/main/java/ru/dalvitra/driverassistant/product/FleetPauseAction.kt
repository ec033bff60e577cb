/*
 * Carries out a pause or resume request for a fleet profile under the account sync lock. It checks
 * that the session matches the fingerprint and still owns the unlocked, unclaimed generation. It
 * then runs a sync, fetches the parked profile, and checks that profile's membership, status and
 * age. Inside a store transaction it acts through FleetShiftStore when no unified snapshot exists,
 * or through UnifiedRuntime otherwise, and only if the pending interaction matches the id. live is
 * checked again after the sync, after the profile fetch and after each write.
 */
package ru.dalvitra.driverassistant.product

import ru.dalvitra.driverassistant.auth.AuthSession

object FleetPauseAction {
    fun apply(
        database: ProductDatabase,
        api: AccountSyncApi,
        installation: String,
        id: String,
        clickedAt: Long,
        generation: Long,
        fingerprint: String,
        clock: () -> Long = System::currentTimeMillis,
        kind: String = "pause",
        observedOrderIds: List<String> = emptyList(),
        session: () -> AuthSession?,
    ): Boolean = synchronized(AccountSyncEngine.lock) {
        require(kind == "pause" || kind == "resume")
        val current = session()?.takeIf { AccountSnapshot.digest(it.token) == fingerprint } ?: return false
        val store = AccountSyncStore(database)

        // The action stays valid only while the same session owns an unlocked, unclaimed sync generation.
        fun live(): Boolean {
            if (session()?.token != current.token) return false
            val state = store.state()
            return state.owner == current.userId && state.generation == generation && !state.locked &&
                state.claim == null
        }

        if (!live() || !freshFleetPush(clickedAt, clock())) return false
        val flush = AccountSyncEngine(
            database,
            api,
            installation,
            currentSession = session,
        ).run()
        // A sync that ends on any screen other than saved stops here, and the result is true only
        // when that screen is error.
        if (flush.screen != "saved") return flush.screen == "error"
        if (!live()) return false
        val parked = api.parkProfile(current.token) ?: return true
        if (!live()) return false
        val accepted = clock()
        val profileStatus = parked.optJSONObject("profile")?.optString("status")
        val available = if (kind == "pause") {
            listOf("offline", "busy", "in_order_busy")
        } else {
            listOf(
                "free",
                "in_order_free",
            )
        }
        // Pause accepts a profile reported as offline, busy or in_order_busy, and resume accepts
        // one reported as free or in_order_free. A membership other than connected returns false.
        if (parked.optString("membership") != "connected" ||
            profileStatus !in available
        ) {
            return false
        }
        // A profile observed more than two minutes ago is not acted upon.
        if (accepted - parked.optLong("observed_at", 0L) * 1_000 !in 0..120_000) return true
        return store.transaction {
            require(live())
            if (UnifiedAccountStorage(database).read() == null) {
                // Without a unified snapshot only pause is supported, so a resume makes require
                // throw out of the transaction.
                require(kind == "pause")
                val legacy = FleetShiftStore(database)
                legacy.receive(parked, current, accepted, generation, ::live)
                val pending = legacy.pending(current, accepted)
                if (pending?.id != id) return@transaction false
                if (profileStatus == "in_order_busy") return@transaction true
                legacy.act(current, id, "pause", accepted, ::live) {
                    // single throws unless exactly one shift has no end time.
                    val shift =
                        database.load().shifts.single { it.endedAt == null }
                    database.mutateAndRefresh(accepted) {
                        if (database.load().dayBook != null) database.saveDayShift(shift.pause(clickedAt), shift, clickedAt)
                        else database.updateShift(shift.pause(clickedAt))
                    }
                }
                require(live())
                return@transaction false
            }
            val runtime = UnifiedRuntime(database, installation)
            runtime.receiveProfile(parked, current.userId, accepted) {
                require(live())
            }
            val snapshot = requireNotNull(UnifiedAccountStorage(database).read())
            val pending = UnifiedInteraction.pending(snapshot, accepted) ?: return@transaction false
            val matchingKind = if (kind == "pause") "stop" else "resume"
            // A pause request must match a pending stop interaction, and a resume request must
            // match a pending resume interaction.
            if (pending.id("id") != id || pending.string("kind") != matchingKind) return@transaction false
            val command = UnifiedInteraction.command(
                snapshot,
                kind,
                pending.id("shiftId"),
                clickedAt,
                observedOrderIds = observedOrderIds,
            )
            // A busy profile whose command has no current order returns true without the command
            // being sent.
            if (profileStatus == "in_order_busy" && command.currentOrderId == null) return@transaction true
            runtime.command(snapshot, command, accepted)
            require(live())
            return@transaction false
        }
    }
}
