/*
 * Adds review entries when a Yandex fleet order or operation moves between a manual and an API
 * completion epoch, and checks stored reviews later. receive compares the previous and incoming
 * JSON snapshots. For each fact it takes the completion time from end and the source from
 * receiveSource. It then writes reviews, deduplicated by id, onto day book records or into the
 * legacy archive. The day book and legacy archive inside root are changed in place, and each
 * revision is raised once per call when something was added. validate, validateBasis and
 * validateFact check reviews against the boundary history, the source periods and the current fact
 * revisions.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONObject

object UnifiedLegacyReviews {
    // Adds reviews for Yandex facts whose completion source moved between
    // manual and API epochs.
    fun receive(before: JSONObject, root: JSONObject, now: Long) {
        // With no archive in the incoming root nothing is reviewed, but the previous snapshot must
        // have one or requireNotNull throws.
        val incoming = UnifiedLegacy.read(root) ?: return
        val previous = requireNotNull(UnifiedLegacy.read(before))
        val cutoverChanged = previous.cutover != incoming.cutover
        val legacy = root.getJSONObject("legacyArchive")
        val book = root.getJSONObject("dayBook")
        val periods = UnifiedPeriods(book)
        // Ownership rows come from the incoming archive and classify both the old and the new
        // snapshot.
        val ownership = legacy.rows("ownership")
        // Orders keyed by id in each snapshot, so an operation's completion time comes from its
        // parent order in that same snapshot.
        val oldIncoming = before.rows("orders").associate {
            it.getJSONObject("incoming").id("id") to it.getJSONObject("incoming")
        }
        val newIncoming = root.rows("orders").associate {
            it.getJSONObject("incoming").id("id") to it.getJSONObject("incoming")
        }
        // These flags let the day book and archive revisions rise at most once per call, however
        // many reviews are added.
        var changedRecord = false
        var changedLegacy = false

        for ((array, kind) in listOf("orders" to "order", "outside" to "operation")) {
            val old = before.rows(array).associate {
                it.getJSONObject("incoming").id("id") to it.getJSONObject("incoming")
            }
            for (row in root.rows(array)) {
                val next = row.getJSONObject("incoming")
                if (next.string("source") != "yandex_fleet") continue
                // Facts that are new in this snapshot have no prior state to compare and are
                // skipped.
                val prior = old[next.id("id")] ?: continue
                // With the same cutover only a higher revision counts. A changed cutover rechecks
                // every Yandex fact, even at an unchanged revision.
                if (!cutoverChanged && next.number("revision") <= prior.number("revision")) continue
                // Operations still linked to the same order are skipped.
                if (kind == "operation" && !next.isNull("orderId") &&
                    next.optionalId("orderId") == prior.optionalId("orderId")
                ) continue
                // Facts still in progress, and operations whose order id is set but whose parent
                // order is missing, have no end and are skipped.
                val oldEnd = end(prior, kind, oldIncoming) ?: continue
                val newEnd = end(next, kind, newIncoming) ?: continue
                val oldSource = receiveSource(ownership, before, kind, prior, oldEnd)
                val newSource = receiveSource(ownership, root, kind, next, newEnd)
                if (oldSource == newSource) continue
                // A move only matters when one side is an API epoch: manual to api is reviewed,
                // but manual to outside is not.
                if (listOf(oldSource, newSource).none { it in listOf("api", "legacy_api") }) continue
                // This loop looks for the first side that is manual or legacy_manual. The break
                // below means the reviews for a fact are written once, covering both ends.
                for (source in listOf(oldSource, newSource)) {
                    if (source !in listOf("manual", "legacy_manual")) continue
                    // Without a cutover change only moves touching a legacy
                    // epoch are reviewed.
                    if (!cutoverChanged && listOf(oldSource, newSource).none { it.startsWith("legacy_") }) continue
                    val reason = if (cutoverChanged) {
                        "epoch_boundary_changed"
                    } else {
                        "completion_epoch_changed"
                    }
                    // The basis feeds the review id, so a repeated move with the same basis gives
                    // the same id and adds nothing new.
                    val basis = (if (cutoverChanged) {
                        JSONObject()
                            .put("oldCutover", previous.cutover)
                            .put("newCutover", incoming.cutover)
                            .put("boundaryRevision", legacy.rows("boundaryHistory").size)
                            .put("completedAt", newEnd)
                    } else {
                        JSONObject()
                            .put("cutover", incoming.cutover)
                            .put("historyFrom", book.getJSONObject("origin").number("historyFrom"))
                            .put("oldCompletedAt", oldEnd)
                            .put("newCompletedAt", newEnd)
                    })
                        .put("oldSource", oldSource)
                        .put("newSource", newSource)
                        .put("fact", JSONObject()
                            .put("kind", kind)
                            .put("id", next.id("id"))
                            .put("revision", next.number("revision")))
                    // Both the old and the new completion day are visited, but only ends whose
                    // source is manual or legacy_manual get a review.
                    for ((at, source) in listOf(oldEnd to oldSource, newEnd to newSource)) {
                        val day = periods.date(at)
                        if (source == "manual") {
                            // singleOrNull gives null when no record or more than one record with
                            // income matches the day, and then nothing is added.
                            val days = book.rows("records")
                                .singleOrNull { it.date("day") == day && !it.isNull("income") }
                            if (days != null) {
                                val id = UnifiedRecordCodec.reviewId(day.toString(), reason, basis)
                                if (days.rows("reviews").none { it.id("id") == id }) {
                                    days.getJSONArray("reviews").put(
                                        JSONObject()
                                            .put("id", id)
                                            .put("reason", reason)
                                            .put("basis", basis)
                                            .put("createdAt", now)
                                            .put("resolvedAt", JSONObject.NULL)
                                            .put("resolvedRecordRevision", JSONObject.NULL),
                                    )
                                    // The record must be confirmed again.
                                    days.put("confirmed", false)
                                        .put("revision", days.number("revision") + 1L)
                                    changedRecord = true
                                }
                            }
                        } else if (source == "legacy_manual") {
                            // Shifts come from the incoming archive for both ends. A shift covers
                            // the days from its start to its last millisecond, endedAt minus one
                            // but never before startedAt. endedAt must be set or requireNotNull
                            // throws.
                            val shifts = incoming.state.shifts.filter {
                                it.standalone && it.reportedIncome != null &&
                                    day >= OutsideOperations.today(it.startedAt, periods.zone.id) &&
                                    day <= OutsideOperations.today(
                                        maxOf(it.startedAt, requireNotNull(it.endedAt) - 1L),
                                        periods.zone.id,
                                    )
                            }
                            for (shift in shifts) {
                                val id = UnifiedRecordCodec.reviewId(shift.id, reason, basis)
                                if (legacy.rows("reviews").any { it.id("id") == id }) continue
                                legacy.getJSONArray("reviews").put(
                                    JSONObject()
                                        .put("id", id)
                                        .put("shiftId", shift.id)
                                        .put("reason", reason)
                                        .put("basis", basis)
                                        .put("createdAt", now)
                                        .put("resolvedAt", JSONObject.NULL)
                                        .put("resolvedFingerprint", JSONObject.NULL),
                                )
                                changedLegacy = true
                            }
                        }
                    }
                    break
                }
            }
        }
        // Raised once after the loops, so several reviews in one call count as a single change.
        if (changedRecord) book.put("revision", book.number("revision") + 1L)
        if (changedLegacy) legacy.put("revision", legacy.number("revision") + 1L)
    }

    /**
     * Classifies a completion at time at in the given snapshot as legacy_api, legacy_manual,
     * manual, api or outside. An operation tied to an order is judged by that order's ownership
     * and baseline entry. Ownership must hold exactly one matching row or single throws. Example:
     * at 100 with cutover 200, no source period at 100 and owner epoch legacy gives legacy_api. A
     * manual period covering 100 gives manual instead.
     */
    private fun receiveSource(
        ownership: List<JSONObject>,
        book: JSONObject,
        kind: String,
        item: JSONObject,
        at: Long,
    ): String {
        val archive = requireNotNull(UnifiedLegacy.read(book))
        val childId = if (kind == "operation") item.optionalId("orderId") else null
        val lookupKind = if (childId == null) kind else "order"
        val localId = childId ?: item.id("id")
        val owner = ownership.single {
            it.string("kind") == lookupKind && it.id("localId") == localId
        }
        // Membership in the archive's baseline facts wins over every time-based rule.
        if (UnifiedLegacyFinance.baselineFacts(book)
                .contains((if (childId != null) "order" else kind) to (childId ?: item.id("id")))
        ) return "legacy_api"
        // Before the cutover and outside any source period the fact belongs
        // to the legacy epoch.
        if (at < archive.cutover && UnifiedPeriods(book.getJSONObject("dayBook")).at(at) == null) {
            return if (owner.string("epoch") == "legacy") "legacy_api" else "legacy_manual"
        }
        // From here a manual period wins. Otherwise the period's binding must equal the owner's
        // bindingId to count as api.
        val period = UnifiedPeriods(book.getJSONObject("dayBook")).at(at) ?: return "outside"
        return when {
            period.source == "manual" -> "manual"
            period.bindingId == owner.id("bindingId") -> "api"
            else -> "outside"
        }
    }

    /**
     * Returns an order's completedAt unless the order is in progress. A linked operation gets its
     * parent order's completedAt under the same rule. A standalone operation gets its accruedAt.
     * The result is null when the operation's order id is not found in byId.
     */
    private fun end(row: JSONObject, kind: String, byId: Map<String, JSONObject>): Long? {
        if (kind == "order") {
            return row.optionalNumber("completedAt").takeUnless { row.string("status") == "in_progress" }
        }
        val parent = row.optionalId("orderId")?.let(byId::get)
        if (parent != null) return parent.optionalNumber("completedAt")
                .takeUnless { parent.string("status") == "in_progress" }
        return if (row.isNull("orderId")) row.optionalNumber("accruedAt") else null
    }

    /**
     * Checks every legacy archive review for a unique id, the expected fields, a known reason, a
     * valid basis, consistent resolution data and an id that matches its content.
     */
    fun validate(root: JSONObject, archive: UnifiedLegacy.Archive) {
        val legacy = root.getJSONObject("legacyArchive")
        val reviews = legacy.rows("reviews")
        unique(reviews)
        for (review in reviews) {
            review.fields("id shiftId reason basis createdAt resolvedAt resolvedFingerprint")
            val basis = review.getJSONObject("basis")
            val reason = review.choice("reason", "completion_epoch_changed epoch_boundary_changed")
            validateBasis(root, reason, basis)
            val shift = archive.state.shifts.singleOrNull { it.id == review.id("shiftId") }
            val created = review.number("createdAt")
            val resolvedAt = review.optionalNumber("resolvedAt")
            // Resolution cannot come before creation, and resolvedAt and resolvedFingerprint are
            // either both set or both null.
            require(resolvedAt == null || resolvedAt >= created)
            require((resolvedAt == null) == review.isNull("resolvedFingerprint"))
            // An open review must still point at a standalone shift with reported income, the same
            // test receive uses when it picks shifts.
            require(resolvedAt != null || (shift?.standalone == true && shift.reportedIncome != null))
            if (resolvedAt != null) require(Regex("[0-9a-f]{64}").matches(review.string("resolvedFingerprint")))
            // The id must recompute from shiftId, reason and basis, so a review whose basis was
            // edited fails.
            require(review.id("id") == UnifiedRecordCodec.reviewId(review.id("shiftId"), reason, basis))
        }
    }

    /**
     * Checks a basis by its reason: a boundary change must match two neighbouring boundary
     * entries, and an epoch change must name a known cutover. Either kind must then refer to a
     * fact that still exists.
     */
    fun validateBasis(root: JSONObject, reason: String, basis: JSONObject) {
        val legacy = root.getJSONObject("legacyArchive")
        val boundaries = legacy.rows("boundaryHistory")
        if (reason == "epoch_boundary_changed") {
            UnifiedRecordCodec.boundaryBasis(basis)
            val revision = basis.number("boundaryRevision", 2L).toInt()
            // Example: with four boundary entries and boundaryRevision 4, the entries at
            // zero-based positions 2 and 3 must carry the old and the new cutover.
            require(revision in 2..boundaries.size &&
                boundaries[revision - 2].number("at") == basis.number("oldCutover") &&
                boundaries[revision - 1].number("at") == basis.number("newCutover")
            )
            validateFact(root, basis)
            return
        }

        UnifiedRecordCodec.epochBasis(basis)
        // The cutover must appear somewhere in the boundary history, though not necessarily as its
        // last entry.
        require(boundaries.any { it.number("at") == basis.number("cutover") })
        // A basis whose history starts before the cutover needs a manual
        // period covering that start.
        val historyFrom = basis.number("historyFrom")
        if (historyFrom < basis.number("cutover")) {
            val book = root.getJSONObject("dayBook")
            require(book.rows("sourcePeriods").any {
                it.id("id") == "manual-before-activation" && it.number("from") <= historyFrom
            })
        }
        validateFact(root, basis)
    }

    /**
     * The fact must still exist exactly once in its section, and its current revision may grow but
     * not fall. A recorded 5 accepts 5 or 7 but not 4.
     */
    fun validateFact(root: JSONObject, basis: JSONObject) {
        val fact = basis.getJSONObject("fact")
        val section = if (fact.string("kind") == "order") "orders" else "outside"
        val current = root.rows(section).single {
            it.getJSONObject("incoming").id("id") == fact.id("id")
        }
        val incoming = current.getJSONObject("incoming")
        require(incoming.number("revision") >= fact.number("revision"))
    }
}
