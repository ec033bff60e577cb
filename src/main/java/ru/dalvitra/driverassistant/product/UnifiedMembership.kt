/*
 * Reconciles a stored snapshot with a membership envelope from the server. `receive` checks the
 * envelope's event history against the snapshot and rebuilds this binding's time evidence from it.
 * When the snapshot already has a binding, or the history ever connects, it also rebuilds the day
 * book's source periods as alternating manual and api spans. It then passes the before and after
 * day books to `reviewCoverage`, which flags records whose manual coverage changed, and decodes a
 * new snapshot. `bindings` supplies the binding ids the snapshot already uses, so `receive` can
 * refuse a second binding.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object UnifiedMembership {
    @Throws(JSONException::class)
    fun bindings(root: JSONObject): Set<String> = buildSet {
        val book = root.getJSONObject("dayBook")
        addAll(book.rows("sourcePeriods").mapNotNull { it.optionalId("bindingId") })
        root.optJSONObject("legacyArchive")?.rows("ownership")?.forEach { add(it.id("bindingId")) }
        root.rows("timeEvidence")
            .filter { it.string("kind") == "source_connected" }
            .forEach { add(it.id("bindingId")) }
    }

    fun receive(
        value: UnifiedSnapshot,
        envelope: JSONObject,
        owner: String,
        now: Long
    ): UnifiedSnapshot {
        // Only schema 1 for the same owner is accepted; anything else throws
        // IllegalArgumentException.
        require(envelope.number("schema_version") == 1L && envelope.id("user_id") == owner)
        // With no history there is nothing to reconcile, so the snapshot is returned untouched.
        val event = envelope.optJSONObject("membership_history") ?: return value
        event.fields("version events")
        require(event.number("version") == 1L)
        val authoritative = envelope.choice("membership", "connected standalone")
        val activeBinding = envelope.optionalId("binding_id")
        val events = event.rows("events")
        // Without a binding, the envelope is accepted only when it says standalone and lists no
        // events.
        require(activeBinding == null || Regex("[0-9a-f]{64}").matches(activeBinding))
        require(
            activeBinding != null ||
                authoritative == "standalone" && events.isEmpty()
        )
        if (activeBinding != null) {
            // There are two separate copies: `before` stays as the baseline for `reviewCoverage`,
            // while `work` is changed.
            val before = value.toJson()
            val work = value.toJson()
            val bindings = bindings(work)
            // A snapshot may hold at most one binding, and it must be the envelope's.
            require(bindings.isEmpty() || bindings == setOf(activeBinding))
            val evidencePrefix = "membership:$activeBinding:"
            // Stored evidence for this binding is kept by id, so rebuilt rows keep their first
            // observedAt.
            val existing = work.rows("timeEvidence")
                .filter { it.id("id").startsWith(evidencePrefix) }
                .associateBy { it.id("id") }
            var previous: String? = null
            var occurred = 0L
            // Events must be numbered in order, strictly later each time and alternate in kind
            val rebuiltEvidence = events.mapIndexed { index, row ->
                row.fields("revision kind event_at binding_id")
                require(row.number("revision", minimum = 1) == index + 1L)
                require(row.id("binding_id") == activeBinding)
                val kind = row.choice("kind", "connected standalone")
                val at = row.number("event_at", minimum = 1)
                // For example, connected at 100 then standalone at 200 passes. Connected at 100
                // then connected at 200 fails, and so does any event later than now.
                require(at > occurred && at <= now && kind != previous)
                previous = kind
                occurred = at
                // Revision n always yields the same evidence id, so a resent history maps onto the
                // same rows.
                val identity = "$evidencePrefix${row.number("revision")}"
                val evidence = JSONObject()
                    .put("version", 1)
                    .put("id", identity)
                    .put("revision", 1)
                    .put(
                        "kind",
                        if (kind == "connected") "source_connected" else "source_disconnected"
                    )
                    .put("bindingId", activeBinding)
                    .put("subjectId", owner)
                    .put("eventAt", at)
                    .put("observedAt", existing[identity]?.number("observedAt") ?: now)
                    .put("basis", "confirmed_membership")
                // A stored row with this id must match exactly, so earlier events cannot be
                // rewritten.
                require(existing[identity]?.let { StorageJson.same(it, evidence) } ?: true)
                evidence
            }
            // The last event's kind must equal the authoritative membership. An empty history is
            // allowed only while connected.
            require(events.isEmpty() && authoritative == "connected" || previous == authoritative)
            // No evidence stored earlier for this binding may vanish from the history.
            require(existing.keys.all { identity -> rebuiltEvidence.any { it.id("id") == identity } })
            if (bindings.isNotEmpty() || rebuiltEvidence.any { it.string("kind") == "source_connected" }) {
                val workEvidence = work.rows("timeEvidence")
                work.put(
                    "timeEvidence",
                    JSONArray(
                        workEvidence.filterNot { it.id("id").startsWith(evidencePrefix) } +
                            rebuiltEvidence
                    )
                )
                val prebook = work.getJSONObject("dayBook")
                val periods = prebook.rows("sourcePeriods")
                val legacy = work.optJSONObject("legacyArchive")
                // With a legacy archive the manual span is the accounting-activation period;
                // otherwise it is the first period.
                val manual = if (legacy != null) {
                    periods.single { it.id("id") == "accounting-activation" }
                } else periods.first()
                val standalone = periods.filterNot {
                    it === manual || it.id("id") == "manual-before-activation"
                }
                // Every other period must have been built here before, with an id taken from this
                // binding's evidence.
                require(standalone.all { it.id("id").startsWith(evidencePrefix) })
                // Events at or before this point in time produce no periods.
                val changeAt = legacy?.number("cutover")
                    ?: (prebook.getJSONObject("origin").number("activatedAt"))
                // Rebuild the source periods from the activation period and the membership events after it
                val rebuilt = periods.filter { it.id("id") == "manual-before-activation" }
                    .toMutableList()
                // A reopened copy of the manual span starts the rebuild, which drops the
                // standalone periods built before.
                rebuilt += JSONObject(manual.toString())
                    .put("until", JSONObject.NULL)
                    .put("endEvidence", JSONObject.NULL)
                rebuiltEvidence
                    .filter { it.number("eventAt") > changeAt }
                    .forEach { evidence ->
                        val source = if (evidence.string("kind") == "source_connected") "api" else "manual"
                        val latest = rebuilt.last()
                        // Only a change of source closes the last span and opens a new one. For
                        // example, from manual, connected at 500 closes manual at 500 and opens
                        // api from 500.
                        if (latest.string("source") != source) {
                            val reference = JSONObject()
                                .put("id", evidence.id("id"))
                                .put("revision", 1)
                            latest.put("until", evidence.number("eventAt"))
                                .put("endEvidence", reference)
                            rebuilt += JSONObject()
                                .put("id", evidence.id("id"))
                                .put("from", evidence.number("eventAt"))
                                .put("until", JSONObject.NULL)
                                .put("source", source)
                                .put("bindingId", if (source == "api") activeBinding else JSONObject.NULL)
                                .put("startEvidence", reference)
                                .put("endEvidence", JSONObject.NULL)
                        }
                    }
                val beforeBook = before.getJSONObject("dayBook")
                // The day book revision rises, and records are reviewed, only when the periods
                // really differ.
                if (!StorageJson.same(JSONArray(periods), JSONArray(rebuilt))) {
                    prebook.put("sourcePeriods", JSONArray(rebuilt))
                        .put("revision", prebook.number("revision") + 1)
                    reviewCoverage(beforeBook, prebook, now)
                }
                UnifiedShiftWork.assign(work, now, true)
                // The new snapshot is decoded from the changed JSON instead of being patched in
                // place.
                return UnifiedSnapshotCodec.decode(work.toString())
            }
        }
        // Reached when there is no binding, or when there is no binding yet and the history never
        // connects.
        return value
    }

    @Throws(JSONException::class)
    fun reviewCoverage(before: JSONObject, book: JSONObject, now: Long) {
        val previous = UnifiedPeriods(before)
        val periods = UnifiedPeriods(book)
        book.rows("records").filter { !it.isNull("income") }.forEach { record ->
            val old = previous.portions(record.date("day"), "manual")
            val new = periods.portions(record.date("day"), "manual")
            if (!StorageJson.same(JSONArray(old), JSONArray(new))) {
                /**
                 * The basis holds the period revision and both portion lists, so each distinct
                 * change produces its own review id.
                 */
                val basis = JSONObject()
                    .put("periodRevision", book.number("revision"))
                    .put("previous", JSONArray(old))
                    .put("current", JSONArray(new))
                val reviewId = UnifiedRecordCodec.reviewId(
                    record.string("day"),
                    "source_coverage_changed",
                    basis
                )
                record.getJSONArray("reviews").put(
                    JSONObject()
                        .put("id", reviewId)
                        .put("reason", "source_coverage_changed")
                        .put("basis", basis)
                        .put("createdAt", now)
                        .put("resolvedAt", JSONObject.NULL)
                        .put("resolvedRecordRevision", JSONObject.NULL)
                )
                record.put("confirmed", false)
                    .put("revision", record.number("revision") + 1)
            }
        }
    }
}
