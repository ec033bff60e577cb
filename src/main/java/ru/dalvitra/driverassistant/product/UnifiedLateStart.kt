/*
 * Finds the earliest external order that could have opened a shift before the driver confirmed
 * one, and opens that shift back-dated to it. candidate reads the snapshot as JSON and stops when
 * a shift is open or a shift action is waiting. It then needs the current day-book period to come
 * from the API and carry a binding, and filters orders against these bounds. start repeats the
 * checks, needs the caller's choice to equal a fresh candidate, confirms a start command, then
 * moves the new shift's start boundary to the chosen order time.
 */
package ru.dalvitra.driverassistant.product

import java.util.UUID

object UnifiedLateStart {
    fun candidate(value: UnifiedSnapshot, now: Long): UnifiedOrderStart? {
        val root = value.toJson()
        val current = UnifiedExplicitStart.at(root) ?: return null
        if (root.rows("shifts").any { it.isNull("endedAt") }) return null
        if (root.rows("shiftActions").any { it.string("state") == "waiting" && it.isNull("targetDeletedAt") }) {
            return null
        }
        val book = root.getJSONObject("dayBook")
        val periods = UnifiedPeriods(book)
        val period = periods.at(now)
            ?.takeIf { it.source == "api" }
            ?: return null
        val binding = period.bindingId ?: return null
        // An order may only start after the explicit start, the period start and the last ended shift.
        val boundedStart = maxOf(current, period.from, root.rows("shifts")
            .mapNotNull { it.optionalNumber("endedAt") }.maxOrNull() ?: current)
        // With explicit start 100, period start 200 and last ended shift 150, the bound is 200;
        // with no ended shifts the third term falls back to the explicit start.
        return root.rows("orders").mapNotNull { row ->
            if (!row.isNull("shiftId") || row.flag("manualAssignment")) return@mapNotNull null
            val financial = row.optJSONObject("financialContext")
            // A row with no financial context gives null, which never equals the non-null binding,
            // so it is dropped.
            if (financial?.let { it.optionalId("bindingId") } != binding) return@mapNotNull null
            val order = OrderCodec.decode(row.getJSONObject("incoming").toString())
            val received = order.receivedAt ?: return@mapNotNull null
            if (
                order.source != "yandex_fleet" ||
                received < boundedStart ||
                received > now ||
                periods.date(received) != periods.date(now) ||
                order.completedAt?.let { it < received || it > now } == true
            ) {
                return@mapNotNull null
            }
            // Only orders in progress or already completed count.
            if (order.status != "in_progress" && order.completedAt == null) return@mapNotNull null
            // Ties on time are broken by order id, so the same snapshot always yields the same
            // choice.
            UnifiedOrderStart(order.id, order.revision, binding, received)
        }.minWithOrNull(compareBy<UnifiedOrderStart> { it.at }.thenBy { it.orderId })
    }

    fun start(
        value: UnifiedSnapshot,
        choice: UnifiedOrderStart?,
        now: Long,
        odometer: Long?,
        shiftId: String = UUID.randomUUID().toString(),
        confirmedAt: Long = now,
    ): UnifiedSnapshot {
        val root = value.toJson()
        require(confirmedAt in 0..now)
        require(UnifiedExplicitStart.at(root) != null)
        require(
            root.rows("shifts").none { it.isNull("endedAt") },
        )
        // Comparing against a freshly computed candidate rejects a choice made on data that has
        // since changed.
        require(choice == null || (choice.at <= confirmedAt && candidate(value, now) == choice)) {
            "Данные изменились. Откройте форму заново"
        }
        // A pending start proposal, if present, is discarded through the command by its id.
        val pending = UnifiedInteraction.pending(value, now, true)
            ?.takeIf { it.string("kind") == "start" }
        val confirmation = UnifiedShiftActions.confirm(
            value,
            UnifiedShiftCommand(
                id = UUID.randomUUID().toString(),
                kind = "start",
                shiftId = shiftId,
                confirmedAt = confirmedAt,
                odometer = odometer,
                discardedProposalId = pending?.let { it.id("id") },
            ),
            now,
        )
        require(confirmation.conflicts.isEmpty()) { "Проверьте время смены" }
        // The edit must read the revision from the confirmed snapshot; without a choice the start
        // stays at confirmedAt.
        val edited = UnifiedShiftActions.editBoundary(
            value = confirmation.value,
            shiftId = shiftId,
            expectedRevision = UnifiedInteraction.revision(confirmation.value, shiftId),
            kind = "start",
            pauseId = null,
            at = choice?.at ?: confirmedAt,
            now = now,
        )
        require(edited.conflicts.isEmpty()) { "Проверьте время смены" }
        return edited.value
    }
}
