/*
 * Applies user commands and imported data to a unified account snapshot, each inside
 * `sync.transaction`. Most methods read the stored snapshot with its waiting actions, check that
 * it still equals the snapshot the caller's form was built from, and apply a transformation from
 * the shift, user-change or fleet-import helpers. They then save against the read's `expected`
 * marker. When a finish action is still waiting, the finish form's entries are kept as a JSON
 * draft keyed by shift. Once a later refresh, receive or fallback turns that action into applied,
 * `applyCompletedDrafts` replays the draft.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * `installation` is passed to every read and save, so all snapshot access is scoped to it.
 */
class UnifiedRuntime(private val database: ProductDatabase, private val installation: String) {
    private val store = UnifiedAccountStorage(database)
    private val sync = AccountSyncStore(database)

    /**
     * Runs the read, compare, transform and save cycle. `action` gets the stored value and its
     * executable waiting set, and its result is saved against `read.expected`. Drafts named in
     * `clearDrafts` are removed only after the save returns.
     */
    fun change(
        expected: UnifiedSnapshot,
        now: Long,
        clearDrafts: Set<String> = emptySet(),
        action: (UnifiedSnapshot, Set<String>) -> UnifiedSnapshot
    ) = sync.transaction {
        // Throws when nothing is stored for this installation.
        val read = requireNotNull(store.readForActions(installation))
        // A form opened on an older snapshot fails here rather than overwriting newer data.
        require(read.value == expected) { "Данные изменились. Откройте форму заново" }
        val updated = action(read.value, read.executableWaiting)
        store.save(updated, read.expected, installation)
        clearDrafts.forEach { database.saveDraft(it, null) }
    }

    /**
     * Conflicts reject the command, except for the `pause` and `finish` kinds, which are saved
     * even when `confirm` reports conflicts.
     */
    fun command(expected: UnifiedSnapshot, command: UnifiedShiftCommand, now: Long) = change(expected, now) { value, _ ->
        val result = UnifiedShiftActions.confirm(value, command, now)
        require(result.conflicts.isEmpty() || command.kind in listOf("pause", "finish")) { "Проверь время смены" }
        result.value
    }

    fun startOrders(
        expected: UnifiedSnapshot,
        choice: UnifiedOrderStart?,
        odometer: Long?,
        now: Long,
        confirmedAt: Long = now
    ) = change(expected, now) { value, _ ->
        UnifiedLateStart.start(value, choice, now, odometer, confirmedAt = confirmedAt)
    }

    fun cancel(expected: UnifiedSnapshot, actionId: String, now: Long) = change(expected, now) { value, _ ->
        UnifiedShiftActions.cancel(value, actionId, now)
    }

    /**
     * The keep or cancel decision goes straight to `store.decideRestore` instead of through
     * `save`. Reconciliation then runs through `refresh`, inside this transaction.
     */
    fun restore(expected: UnifiedSnapshot, actionId: String, keep: Boolean, now: Long) = sync.transaction {
        val read = requireNotNull(store.readForActions(installation))
        require(read.value == expected) { "Данные изменились. Откройте форму заново" }
        store.decideRestore(actionId, installation, if (keep) "keep" else "cancel", read.expected, now)
        refresh(now)
    }

    /**
     * Reconciles waiting actions, repairs cancelled work and replays finish drafts. It skips
     * everything when there is no owner, the state is locked or a claim is pending.
     */
    fun refresh(now: Long) = sync.transaction {
        val state = sync.state()
        if (state.owner == null || state.locked || state.claim != null) return@transaction
        // Unlike the user actions, a missing snapshot is silently ignored here.
        val read = store.readForActions(installation) ?: return@transaction
        val result = UnifiedShiftActions.reconcile(read.value, now, read.executableWaiting)
        val repaired = UnifiedShiftWork.repairCancelled(result.value, now)
        val updated = applyCompletedDrafts(read.value, repaired, now)
        // Saves only when something changed. Notices are refreshed even when nothing was saved.
        if (updated != read.value) store.save(updated, read.expected, installation)
        database.refreshUnifiedNotices(now)
    }

    /**
     * Confirms a finish command. If the action stays waiting, the entered amounts become a draft
     * for later replay. If it applies at once, the inputs are written and any draft is removed.
     */
    fun complete(
        expected: UnifiedSnapshot,
        command: UnifiedShiftCommand,
        endOdometer: Long?,
        amounts: Map<LocalDate, Long?>,
        mileage: Map<LocalDate, Long>?,
        now: Long
    ) = sync.transaction {
        val read = requireNotNull(store.readForActions(installation))
        require(read.value == expected && command.kind == "finish") { "Данные изменились. Откройте завершение заново" }
        val confirmed = UnifiedShiftActions.confirm(read.value, command, now)
        // `single` throws unless exactly one action carries the command's id.
        val action = confirmed.value.toJson().rows("shiftActions").single { it.id("id") == command.id }
        if (action.string("state") == "waiting") {
            val draft = JSONObject().put("odo", "")
            amounts.forEach { (day, amount) ->
                draft.put("income:$day", amount?.let { BigDecimal.valueOf(it).movePointLeft(2).stripTrailingZeros().toPlainString() }.orEmpty())
                // Records the day's record as it was at draft time, or `JSONObject.NULL`, so
                // replay can detect later edits to that record.
                draft.put("record:$day", UnifiedPresentation.record(read.value, day) as Any? ?: JSONObject.NULL)
                // Review ids present now are treated as accepted when the draft is replayed.
                draft.put("reviews:$day", JSONArray(UnifiedPresentation.record(read.value, day)?.rows("reviews")?.map { it.id("id") }.orEmpty()))
                // Manual coverage portions are stored so replay can tell whether the day's periods
                // changed.
                draft.put(
                    "coverage:$day",
                    JSONArray(UnifiedPeriods(read.value.toJson().getJSONObject("dayBook")).portions(day, "manual"))
                )
            }
            database.saveDraft("finish:${command.shiftId}", draft.toString())
        } else {
            // The action applied immediately, so the inputs are written to the confirmed snapshot
            // and the draft is dropped.
            val value = finishInputs(confirmed.value, command.shiftId, endOdometer, amounts, mileage, now)
            database.saveDraft("finish:${command.shiftId}", null)
            store.save(value, read.expected, installation)
            return@transaction
        }
        // The waiting path saves the confirmed snapshot, which still holds the waiting finish
        // action.
        store.save(confirmed.value, read.expected, installation)
    }

    fun receive(expected: UnifiedSnapshot, evidence: List<JSONObject>, now: Long) = change(expected, now) { value, allowed ->
        applyCompletedDrafts(value, UnifiedShiftActions.receive(value, evidence, now, allowed).value, now)
    }

    /**
     * `live` is called before the read, once per page as the sequence is consumed, and before the
     * save. Anything it throws ends the block before anything is stored.
     */
    fun receiveFleet(pages: Sequence<JSONObject>, owner: String, binding: String, now: Long, live: () -> Unit) = sync.transaction {
        live()
        val read = requireNotNull(store.readForActions(installation))
        // Import is refused when the stored owner differs from the caller's owner.
        require(read.expected.owner == owner)
        val imported = UnifiedFleetImport.receive(
            read.value,
            pages.onEach {
                live()
                // Display cache failures are swallowed so they cannot stop the import.
                runCatching { database.displayCache.receive(listOf(it), owner, binding, now) }
            },
            owner,
            binding,
            now,
            read.executableWaiting
        )
        val updated = applyCompletedDrafts(read.value, imported, now)
        live()
        if (updated != read.value) store.save(updated, read.expected, installation)
        database.refreshUnifiedNotices(now)
    }

    /**
     * Same flow as `receiveFleet`, but for a presence profile, and notices are not refreshed.
     */
    fun receiveProfile(profile: JSONObject, owner: String, now: Long, live: () -> Unit) = sync.transaction {
        live()
        val read = requireNotNull(store.readForActions(installation))
        require(read.expected.owner == owner)
        val imported = UnifiedFleetImport.presence(read.value, profile, owner, now, read.executableWaiting)
        val updated = applyCompletedDrafts(read.value, imported, now)
        live()
        if (updated != read.value) store.save(updated, read.expected, installation)
    }

    fun completeForm(
        expected: UnifiedSnapshot,
        input: DayCompletion,
        now: Long,
        confirmedAt: Long = now,
        observedOrderIds: List<String>? = null
    ) {
        val snapshot = UnifiedPresentation.snapshot(expected)
        // Rejects the form if its shift or day book no longer match the snapshot. `single` also
        // throws when the shift id is absent.
        require(snapshot.shifts.single { it.id == input.expected.id } == input.expected && snapshot.dayBook == input.book)
        val waiting = UnifiedInteraction.waiting(expected, input.expected.id)
        // With a waiting action for this shift, a fallback is confirmed and the finish inputs are
        // written in one `change`, which also clears the shift's finish draft. Otherwise the call
        // goes to `complete`.
        if (waiting != null) {
            // Checked on the caller's snapshot before the transaction opens.
            require(UnifiedInteraction.canFallback(expected, waiting.id("id"), now)) { "Заказ ещё выполняется" }
            change(expected, now, setOf("finish:${input.expected.id}")) { value, allowed ->
                val result = UnifiedShiftActions.fallback(value, waiting.id("id"), confirmedAt, now, allowed)
                require(result.conflicts.isEmpty()) { "Проверьте время смены" }
                finishInputs(result.value, input.expected.id, input.endOdometer, input.incomes, input.mileage, now)
            }
        } else {
            complete(
                expected,
                UnifiedInteraction.command(
                    expected,
                    "finish",
                    input.expected.id,
                    confirmedAt,
                    observedOrderIds = observedOrderIds
                ),
                input.endOdometer,
                input.incomes,
                input.mileage,
                now
            )
        }
    }

    fun fallback(expected: UnifiedSnapshot, id: String, at: Long, now: Long) = change(expected, now) { value, allowed ->
        require(UnifiedInteraction.canFallback(value, id, now)) { "Заказ ещё выполняется" }
        val result = UnifiedShiftActions.fallback(value, id, at, now, allowed)
        require(result.conflicts.isEmpty()) { "Проверьте время смены" }
        applyCompletedDrafts(value, result.value, now)
    }

    /**
     * An open shift whose only difference is its pauses becomes a pause or resume command. For
     * example, a paused shift with edited pauses issues `resume`. Every other edit goes through
     * `ownShift`.
     */
    fun updateShift(expected: UnifiedSnapshot, previous: Shift, updated: Shift, now: Long) {
        val pauseOnly = previous.copy(pauses = updated.pauses)
        if (previous.endedAt == null && pauseOnly == updated && previous.pauses != updated.pauses) {
            command(
                expected,
                UnifiedInteraction.command(expected, if (previous.paused) "resume" else "pause", previous.id, now),
                now
            )
        } else change(expected, now) { value, _ -> UnifiedUserChanges.ownShift(value, previous, updated) }
    }

    fun edit(expected: UnifiedSnapshot, updated: Shift, pauseIds: List<String>, now: Long) = change(expected, now) { value, allowed ->
        val result = UnifiedShiftActions.editWork(value, updated, pauseIds, now, allowed)
        require(result.conflicts.isEmpty()) { "Время пересекается с другой сменой или паузой" }
        result.value
    }

    /**
     * Writes odometers, manual incomes and optional mileage for an ended shift. The amount keys
     * must equal exactly the shift's split days where manual entry applies. A shift crossing
     * midnight, for example, needs keys for both days.
     */
    private fun finishInputs(
        value: UnifiedSnapshot,
        shiftId: String,
        endOdometer: Long?,
        amounts: Map<LocalDate, Long?>,
        mileage: Map<LocalDate, Long>?,
        now: Long
    ): UnifiedSnapshot {
        val shift = value.toJson().rows("shifts").single { it.id("id") == shiftId }
        require(!shift.isNull("endedAt"))
        val workDays = StandaloneDays.split(UnifiedRecordCodec.shift(shift).copy(standalone = true), now).map { it.day }
            .filter { UnifiedPresentation.manualApplicable(value, it) }.toSet()
        require(amounts.keys == workDays) { "Рабочие даты изменились. Откройте завершение заново" }
        // Odometers are set against the shift's current `timeRevision` and keep its existing start
        // odometer.
        val tracked = UnifiedShiftActions.setOdometers(
            value,
            shiftId,
            shift.number("timeRevision"),
            shift.optionalNumber("startOdometer"),
            endOdometer,
            now
        )
        var updated = UnifiedUserChanges.saveManual(tracked, amounts, now)
        if (mileage != null) {
            // Asserts that a day book exists once manual amounts are saved.
            val book = UnifiedPresentation.snapshot(updated).dayBook!!
            updated = UnifiedUserChanges.mileage(updated, book, DayMileage(shiftId, mileage), emptyList(), now)
        }
        return updated
    }

    // Applies finish-form drafts saved while the finish action was waiting, unless the day records changed meanwhile.
    private fun applyCompletedDrafts(
        before: UnifiedSnapshot,
        after: UnifiedSnapshot,
        now: Long
    ): UnifiedSnapshot {
        // Actions are indexed by id so a waiting-to-applied change can be detected per finish
        // action.
        val old = before.toJson().rows("shiftActions").associateBy { it.id("id") }
        var current = after
        after.toJson().rows("shiftActions").forEach { action ->
            if (action.string("kind") == "finish" && action.string("state") == "applied" &&
                old[action.id("id")]?.string("state") == "waiting"
            ) {
                val key = "finish:${action.id("shiftId")}"
                // Without a saved draft for the shift there is nothing to replay.
                val text = database.loadForUi().drafts[key] ?: return@forEach
                val saved = JSONObject(text)
                // A malformed key or date drops the whole replay for this action and keeps the
                // draft.
                val edited = runCatching {
                    saved.keys().asSequence()
                        .filter { it.startsWith("income:") }
                        .map { LocalDate.parse(it.removePrefix("income:")) to it }
                        .filter { (day, _) -> UnifiedPresentation.manualApplicable(current, day) }
                        .associate { (day, name) ->
                            day to saved.optString(name).takeIf(String::isNotBlank)?.let(::parseRubles)
                        }
                }.getOrNull() ?: return@forEach
                // Set when any day was skipped for a concurrent change, which keeps the draft.
                var moved = false
                edited.forEach { (day, amount) ->
                    val row = UnifiedPresentation.record(current, day)
                    val savedRecord = saved.optJSONObject("record:$day")
                    val oldRecord = UnifiedPresentation.record(before, day)
                    // Reviews of the record that were not there when the draft was saved
                    val newReviews = oldRecord?.rows("reviews")?.count { review ->
                        savedRecord?.rows("reviews")?.any { it.id("id") == review.id("id") } != true
                    } ?: 0
                    // A draft saved with no record still counts as unchanged if the record since
                    // created holds only reviews: revision 1, no income, not confirmed, no rent
                    // override and rent not checked.
                    val baseWasEmpty = savedRecord == null &&
                        oldRecord?.optionalNumber("income") == null &&
                        oldRecord?.flag("confirmed") != true &&
                        oldRecord?.rows("reviews").orEmpty().isNotEmpty() &&
                        oldRecord?.number("revision") == 1L &&
                        oldRecord?.optionalNumber("rentOverride") == null &&
                        oldRecord?.flag("rentChecked") != true
                    // Checks against the pre-transition snapshot. New reviews account for revision
                    // growth. Saved revision 3, current 5 and one new review gives 2, not 1, so
                    // the day is treated as changed.
                    val concurrentChange = if (savedRecord == null) {
                        oldRecord != null && !baseWasEmpty
                    } else {
                        oldRecord == null ||
                            oldRecord.optionalNumber("income") != savedRecord.optionalNumber("income") ||
                            oldRecord.number("revision") - savedRecord.number("revision") != newReviews.toLong() ||
                            (oldRecord.flag("confirmed") != savedRecord.flag("confirmed") &&
                                (newReviews <= 0 || oldRecord.flag("confirmed")))
                    }
                    if (concurrentChange) {
                        moved = true
                        return@forEach
                    }
                    // Review ids stored with the draft count as already seen by the user.
                    val acceptedArray = saved.optJSONArray("reviews:$day")
                    val accepted = acceptedArray?.let { array ->
                        (0 until array.length()).map { array.getString(it) }.toSet()
                    } ?: emptySet()
                    val coverage = saved.optJSONArray("coverage:$day")
                    // Coverage counts as the same only when the draft stored it and it equals the
                    // current manual portions.
                    val sameCoverage = coverage != null && StorageJson.same(
                        coverage,
                        JSONArray(UnifiedPeriods(current.toJson().getJSONObject("dayBook")).portions(day, "manual"))
                    )
                    // An unaccepted review counts as remaining unless its reason is
                    // `work_changed`.
                    val remaining = row?.rows("reviews")?.any {
                        it.id("id") !in accepted && it.string("reason") != "work_changed"
                    } == true
                    // The final flag is true only when coverage is unchanged and no review
                    // remains.
                    current = UnifiedFinancialUpdates.saveManual(
                        current,
                        day,
                        amount,
                        row?.number("revision"),
                        row?.rows("reviews")?.map { it.id("id") }?.toSet() ?: emptySet(),
                        now,
                        sameCoverage && !remaining
                    )
                }
                // The draft is deleted only when every day was replayed.
                if (!moved) database.saveDraft(key, null)
            }
        }
        return current
    }
}
