/*
 * Checks and maintains the boundary between a legacy archive and the day book's source periods,
 * all inside one JSON root. validate throws unless the boundary history, the anchor start action,
 * the activation period, an optional manual prefix period and the history origin all agree with
 * the archive's archivedAt and cutover. refresh changes the root in place. It binds an anchor
 * start action and may move the cutover to an API shift start. It then rebuilds the manual prefix
 * and origin, bumps revisions, and opens reviews on records whose manual coverage differs from the
 * before snapshot. before must hold the earlier state of the same root, because coverage is
 * compared against it.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONArray
import org.json.JSONObject

internal object UnifiedEpochBoundary {
    /**
     * Ids of the activation source period and of the manual period that may sit directly before it
     * in sourcePeriods.
     */
    const val ACTIVATION = "accounting-activation"
    const val PREFIX = "manual-before-activation"

    /**
     * Returns normally only when every check holds; otherwise a require or single call throws.
     */
    fun validate(root: JSONObject, archive: UnifiedLegacy.Archive) {
        val legacyArchive = root.getJSONObject("legacyArchive")
        val dayBook = root.getJSONObject("dayBook")
        // The first history entry must sit at archivedAt and the last at cutover, so a one-entry
        // history needs the two to be equal.
        val history = legacyArchive.rows("boundaryHistory")
        require(
            history.isNotEmpty() &&
                history.first().number("at") == archive.archivedAt &&
                history.last().number("at") == archive.cutover,
        )
        // A stored anchor id must match exactly one shift action; single throws on zero or
        // several.
        val anchor = legacyArchive.optionalId("anchorActionId")
            ?.let { id -> root.rows("shiftActions").single { it.id("id") == id } }
        if (anchor == null) {
            // With no anchor, the archive may hold only its initial boundary and no shift data at
            // all.
            require(root.rows("shifts").isEmpty() && root.rows("shiftActions").isEmpty() && history.size == 1)
        } else {
            require(anchor.string("kind") == "start" && anchor.number("confirmedAt") == archive.archivedAt)
        }
        val sources = dayBook.rows("sourcePeriods")
        val activation = sources.single { it.id("id") == ACTIVATION }
        require(activation.number("from") == archive.cutover && activation.isNull("startEvidence"))
        val manual = sources.singleOrNull { it.id("id") == PREFIX }
        // Activation must be the first period, or the second when the manual prefix precedes it.
        require(sources.indexOf(activation) == if (manual == null) 0 else 1)
        if (manual != null) {
            require(
                sources.first() == manual &&
                    manual.string("source") == "manual" &&
                    manual.number("from") <= archive.cutover &&
                    manual.number("until") == archive.cutover &&
                    manual.isNull("startEvidence") &&
                    manual.isNull("endEvidence") &&
                    manual.isNull("bindingId"),
            )
        }
        val origin = dayBook.getJSONObject("origin")
        // The history origin is the manual prefix start, or the cutover when there is no prefix.
        require(origin.number("historyFrom") == (manual?.number("from") ?: archive.cutover))
        history.forEachIndexed { index, item ->
            item.fields("at actionRevision evidence")
            val time = item.number("at")
            if (index == 0) {
                // The first entry is the archive baseline and carries neither revision nor
                // evidence.
                require(item.isNull("actionRevision") && item.isNull("evidence"))
            } else {
                // Later boundaries are only allowed for an API-sourced activation anchored to a start action.
                require(
                    anchor != null &&
                        activation.string("source") == "api" &&
                        time <= anchor.number("confirmedAt"),
                )
                // Recorded revisions may not exceed the anchor's revision and must rise strictly
                // from the third entry on; 3 after 2 passes, 2 after 2 fails.
                require(
                    item.number("actionRevision", 1L) <= anchor.number("revision") &&
                        (index == 1 || item.number("actionRevision", 1L) > history[index - 1].number("actionRevision")),
                )
                val evidence = item.getJSONObject("evidence")
                evidence.fields("id revision")
                evidence.id("id")
                evidence.number("revision", 1L)
                // The reference must resolve to exactly one timeEvidence row with the same id and
                // revision.
                val time_ = root.rows("timeEvidence").single {
                    it.id("id") == evidence.id("id") && it.number("revision") == evidence.number("revision")
                }
                // The evidence must be a verified online transition at this boundary's time for
                // the activation's binding, and the anchor must also list it.
                require(
                    time_.string("kind") == "presence_online" &&
                        time_.string("basis") == "verified_transition" &&
                        time_.id("bindingId") == activation.id("bindingId") &&
                        time_.number("eventAt") == time &&
                        anchor.rows("evidence").any { it.id("id") == time_.id("id") },
                )
            }
        }
    }

    /**
     * Returns at once when there is no legacy archive; the string snapshots below detect whether
     * anything changed, so revisions are bumped once.
     */
    fun refresh(before: JSONObject, root: JSONObject, now: Long) {
        val archive = root.optJSONObject("legacyArchive") ?: return
        val beforeArchive = archive.toString()
        val legacy = requireNotNull(UnifiedLegacy.read(root))
        val dayBook = root.getJSONObject("dayBook")
        val beforeDayBook = dayBook.toString()
        if (archive.isNull("anchorActionId")) {
            // singleOrNull leaves the anchor unbound when there are zero or several start actions.
            root.rows("shiftActions").singleOrNull { it.string("kind") == "start" }
                ?.let {
                    require(it.number("confirmedAt") == legacy.archivedAt)
                    archive.put("anchorActionId", it.id("id"))
                }
        }
        val action = archive.optionalId("anchorActionId")?.let { id ->
            root.rows("shiftActions").single { it.id("id") == id }
        }
        val shift = action?.let { current ->
            root.rows("shifts").singleOrNull { it.id("id") == current.id("shiftId") }
        }
        // A found shift must have exactly one start boundary.
        val boundary = shift?.rows("boundaries")?.single { it.string("kind") == "start" }
        var cutover = legacy.cutover
        // Mutable copy of all periods, so a manual prefix can be put at index 0 before writing
        // back.
        var manual = dayBook.rows("sourcePeriods").toMutableList()
        val activation = manual.single { it.id("id") == ACTIVATION }
        // An unlocked API start boundary moves the cutover to the shift's actual start.
        if (
            boundary != null &&
            boundary.string("origin") == "api" &&
            boundary.string("policy") != "locked" &&
            boundary.isNull("candidate") &&
            boundary.optionalId("actionId") == action?.id("id") &&
            shift != null &&
            shift.number("startedAt") != cutover
        ) {
            cutover = shift.number("startedAt")
            requireNotNull(action)
            // The moved cutover may not be later than the anchor's confirmation or earlier than
            // the legacy work floor.
            require(cutover <= action.number("confirmedAt") && cutover >= UnifiedLegacy.workFloor(legacy.state))
            require(activation.string("source") == "api" && activation.optionalNumber("until")?.let { cutover < it } ?: true)
            val evidence = boundary.rows("appliedEvidence").single()
            // Raising the action revision above the last recorded one keeps validate's
            // rising-revision rule; last 2 and action 2 makes the action 3.
            val revision = archive.rows("boundaryHistory").last().optionalNumber("actionRevision") ?: 0L
            if (action.number("revision") <= revision) action.put("revision", revision + 1)
            archive.getJSONArray("boundaryHistory")
                .put(
                    JSONObject()
                        .put("at", cutover)
                        .put("actionRevision", action.number("revision"))
                        .put("evidence", evidence),
                )
            archive.put("cutover", cutover)
            val zone = java.time.ZoneId.of(dayBook.string("zone"))
            // Insurance costs start at the beginning of the day after the cutover.
            archive.getJSONObject("costBridge").put(
                "insuranceFrom",
                java.time.Instant.ofEpochMilli(cutover)
                    .atZone(zone)
                    .toLocalDate()
                    .plusDays(1)
                    .atStartOfDay(zone)
                    .toInstant()
                    .toEpochMilli(),
            )
            // Keeps activation.from equal to the archive cutover, as validate requires.
            activation.put("from", cutover)
        }
        val manualPrefix = manual.singleOrNull { it.id("id") == PREFIX }
        val earliest = root.rows("shifts").minOfOrNull { it.number("startedAt") }
        // Earliest of cutover, first shift start and prefix start; with cutover 1000, a shift at
        // 800 and a prefix at 900, origin is 800.
        val origin = minOf(cutover, earliest ?: cutover, manualPrefix?.number("from") ?: cutover)
        // A prefix is created only when origin is earlier than the cutover, but an existing one is
        // always refitted to run from origin until cutover.
        if (origin < cutover || manualPrefix != null) {
            val target = manualPrefix ?: JSONObject()
                .put("id", PREFIX)
                .put("source", "manual")
                .put("bindingId", JSONObject.NULL)
                .put("startEvidence", JSONObject.NULL)
                .put("endEvidence", JSONObject.NULL)
                .also { manual.add(0, it) }
            target.put("from", origin).put("until", cutover)
        }
        // Writes the list back so a newly prepended prefix becomes part of the day book.
        dayBook.put("sourcePeriods", JSONArray(manual))
        dayBook.getJSONObject("origin").put("historyFrom", origin)
        val term = dayBook.rows("terms").first()
        val historyDay = java.time.Instant.ofEpochMilli(origin).atZone(java.time.ZoneId.of(dayBook.string("zone"))).toLocalDate()
        // Stretches the first term back so it covers the origin's local day; it never shortens the
        // term.
        if (historyDay < term.date("from")) term.put("from", historyDay.toString())
        if (dayBook.toString() != beforeDayBook) {
            // Reached only when some day-book change above altered its JSON text.
            dayBook.put("revision", dayBook.number("revision") + 1)
            val periods = UnifiedPeriods(dayBook)
            // Records with income whose manual coverage changed need a new review.
            dayBook.rows("records").forEach { record ->
                val previous = UnifiedPeriods(before.getJSONObject("dayBook"))
                    .portions(record.date("day"), "manual")
                val current = periods.portions(record.date("day"), "manual")
                if (!StorageJson.same(JSONArray(previous), JSONArray(current)) && !record.isNull("income")) {
                    val basis = JSONObject()
                        .put("periodRevision", dayBook.number("revision"))
                        .put("previous", JSONArray(previous))
                        .put("current", JSONArray(current))
                    val reason = "source_coverage_changed"
                    /**
                     * The review id comes from the day, the reason and the basis, so it follows
                     * the coverage that was seen.
                     */
                    val id = UnifiedRecordCodec.reviewId(record.string("day"), reason, basis)
                    record.getJSONArray("reviews").put(JSONObject()
                        .put("id", id)
                        .put("reason", reason)
                        .put("basis", basis)
                        .put("createdAt", now)
                        .put("resolvedAt", JSONObject.NULL)
                        .put("resolvedRecordRevision", JSONObject.NULL))
                    /**
                     * A changed record loses its confirmation and gets a new revision.
                     */
                    record.put("confirmed", false)
                        .put("revision", record.number("revision") + 1)
                }
            }
        }
        if (archive.toString() != beforeArchive) {
            // Counts the anchor binding as well as any cutover and insurance changes.
            archive.put("revision", archive.number("revision") + 1)
        }
        // Legacy reviews are handed on only when the cutover actually moved.
        if (cutover != legacy.cutover) UnifiedLegacyReviews.receive(before, root, now)
    }
}
