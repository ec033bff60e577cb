/*
 * Guards the legacy archive kept inside a unified snapshot JSON, where an older account state is
 * stored as an encoded payload next to a new day book. prepare builds such a snapshot from a
 * closed-out ProductSnapshot at a cutover instant, re-keying fleet orders and operations to local
 * ids and writing one ownership row per source fact. read and validate re-check the archive and
 * its ties to the live collections when loading. register merges ownership rows and bumps the
 * revision, and continuity compares two successive snapshots so archived facts change only in the
 * ways it allows. The checks shown here fail by throwing from require or requireNotNull rather
 * than by returning a result.
 */
package ru.dalvitra.driverassistant.product

import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

object UnifiedLegacy {
    /**
     * The decoded archive holds the legacy state, the cutover and archive instants in epoch
     * milliseconds, the start of the rent period already paid in legacy data (or null), and the
     * local midnight after the cutover day, from which insurance is charged.
     */
    data class Archive(val state: ProductSnapshot, val cutover: Long, val archivedAt: Long, val coveredRentPeriodStart: Long?, val insuranceFrom: Long)

    // Latest moment of recorded work: the newest shift end or trip completion.
    fun workFloor(state: ProductSnapshot): Long =
        state.shifts.maxOfOrNull { shift ->
            maxOf(requireNotNull(shift.endedAt), shift.trips.maxOfOrNull { it.completedAt } ?: 0L)
        } ?: 0L

    // Start of the rent period containing [at]; a period begins each day at [minute] past local midnight.
    fun rentPeriod(at: Long, minute: Int, zone: ZoneId): Long {
        // Worked example: minute 390 means 06:30. An instant at local 05:00 falls before that
        // day's boundary, so its period began at 06:30 the previous day; at local 07:00 the period
        // began the same day.
        val date = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
        val hour = minute / 60
        val rest = minute % 60
        val day = if (at < date.atTime(hour, rest).atZone(zone).toInstant().toEpochMilli()) date.minusDays(1) else date
        return day.atTime(hour, rest).atZone(zone).toInstant().toEpochMilli()
    }

    /**
     * Returns null when the root has no archive; otherwise every field is checked and the first
     * mismatch throws, so callers only ever see a fully checked Archive.
     */
    fun read(root: JSONObject): Archive? {
        val item = root.optJSONObject("legacyArchive") ?: return null
        item.fields("version revision payload cutover archivedAt anchorActionId boundaryHistory costBridge ownership reviews")
        require(item.number("version") == 1L)
        item.number("revision", minimum = 1)
        val payload = item.string("payload")
        // The payload must decode as a pre-day-book account snapshot whose own version is 1 to 6.
        val old = AccountSnapshot.decode(payload)
        require(old.dayBook == null && (1..6).contains(JSONObject(payload).number("version")))
        val cutover = item.number("cutover")
        val archivedAt = item.number("archivedAt")
        // Every legacy shift must be closed, and no shift end or trip completion may lie after
        // cutover or archivedAt, so the archive holds only finished work.
        require(old.shifts.all { it.endedAt != null } && workFloor(old) <= minOf(cutover, archivedAt))
        val bridge = item.getJSONObject("costBridge")
        bridge.fields("rentMinute coveredRentPeriodStart insuranceFrom")
        // Optional; prepare writes null when no rent was recorded for the period running at
        // cutover.
        val rentArchived = bridge.optionalNumber("coveredRentPeriodStart")
        val insuranceFrom = bridge.number("insuranceFrom")
        val config = requireNotNull(old.config)
        val zone = java.time.ZoneId.of(config.zone)
        val rentMinute = bridge.number("rentMinute", maximum = 1439).toInt()
        // When present, it must be exactly the rent period start at archivedAt, using the stored
        // rentMinute and the config zone.
        rentArchived?.let {
            require(it == rentPeriod(archivedAt, rentMinute, zone))
        }
        // Insurance resumes at the local midnight after the cutover day; a cutover late on day D
        // gives the start of day D+1 in the config zone.
        require(insuranceFrom == java.time.Instant.ofEpochMilli(cutover).atZone(zone).toLocalDate().plusDays(1)
            .atStartOfDay(zone).toInstant().toEpochMilli())
        val owners = item.rows("ownership")
        owners.forEach { row ->
            row.fields("kind id bindingId localId epoch hydrated releasedAcceptance")
            row.choice("kind", "order operation")
            row.id("id")
            row.id("localId")
            row.choice("epoch", "legacy current")
            // The condition reduces to hydrated or legacy, so the only row rejected is a
            // current-epoch row that is not hydrated.
            require(!row.flag("hydrated") && row.string("epoch") == "legacy" ||
                row.flag("hydrated") || row.string("epoch") == "legacy")
            // Binding ids are 64 lowercase hex characters, the same form prepare checks.
            require(row.id("bindingId").matches(Regex("[0-9a-f]{64}")))
            // A released acceptance is allowed only on legacy order rows, and its order must occur
            // exactly once in the payload by source id.
            if (!row.isNull("releasedAcceptance")) {
                require(row.string("kind") == "order" && row.string("epoch") == "legacy")
                val incoming = old.orders.single { it.incoming.id == row.id("id") }.incoming
                val archived = row.getJSONObject("releasedAcceptance")
                val acceptance = OrderCodec.decode(archived.toString())
                // Round trip check: the stored JSON must equal what OrderCodec re-encodes, so no
                // extra or non-canonical fields survive.
                require(StorageJson.same(archived, JSONObject(OrderCodec.encode(acceptance))))
                // It must be the stripped form that acceptance() builds: same id and source, a
                // revision no newer than the order's, an empty route and no details.
                require(acceptance.id == incoming.id && acceptance.source == incoming.source &&
                    acceptance.revision <= incoming.revision && acceptance.route.isEmpty() && acceptance.details == null)
            }
        }
        // One row per source fact and binding, and one per local id within an epoch; a duplicate
        // of either triple fails here.
        require(owners.map { Triple(it.string("kind"), it.id("id"), it.id("bindingId")) }
            .distinct().size == owners.size)
        require(owners.map { Triple(it.string("kind"), it.id("localId"), it.string("epoch")) }
            .distinct().size == owners.size)
        return Archive(old, cutover, archivedAt, rentArchived, insuranceFrom)
    }

    /**
     * Checks the whole unified root against the archive: the day book origin, new shifts and facts
     * that must not overlap legacy ones, and ownership rows that must match live fleet facts one
     * to one. It then hands off to the boundary and review validators.
     */
    fun validate(root: JSONObject) {
        val state = requireNotNull(read(root))
        val activation = root.getJSONObject("dayBook").getJSONObject("origin")
        // The day book must have been activated by this archive at exactly archivedAt.
        require(activation.string("kind") == "legacy_archive" &&
            activation.number("activatedAt") == state.archivedAt)
        require(root.getJSONObject("dayBook").string("zone") == state.state.config?.zone)
        // New shifts may not start before the last legacy work and may not reuse a legacy shift
        // id.
        root.rows("shifts").forEach {
            require(it.number("startedAt") >= workFloor(state.state) &&
                state.state.shifts.none { shift -> shift.id == it.id("id") })
        }
        UnifiedEpochBoundary.validate(root, state)
        // Live orders and operations may not share a source id with legacy entries.
        root.rows("orders").forEach { item -> require(state.state.orders.none {
            it.incoming.id == item.getJSONObject("incoming").id("id")
        }) }
        root.rows("outside").forEach { item -> require(state.state.outside.none {
            it.incoming.id == item.getJSONObject("incoming").id("id")
        }) }
        val archive = root.getJSONObject("legacyArchive")
        val owners = archive.rows("ownership")
        // Legacy rows must cover exactly the payload's fleet orders and operations by kind and
        // source id. The size comparison also catches two legacy rows for the same pair under
        // different bindings, which the set would merge.
        val legacy = (state.state.orders.filter { it.incoming.source == "yandex_fleet" }
            .map { "order" to it.incoming.id } +
            state.state.outside.filter { it.incoming.source == "yandex_fleet" }
                .map { "operation" to it.incoming.id }).toSet()
        require(owners.filter { it.string("epoch") == "legacy" }.map { it.string("kind") to it.id("id") }.toSet() == legacy &&
            owners.filter { it.string("epoch") == "legacy" }.map { it.string("kind") to it.id("id") }.size == legacy.size)
        // Collects each fleet fact in the live collections. The final count check makes the number
        // of ownership rows, of any epoch, equal the number of such facts.
        val factUids = mutableSetOf<Pair<String, String>>()
        listOf("orders" to "order", "outside" to "operation").forEach { (collection, kind) ->
            root.rows(collection).filter { it.getJSONObject("incoming").string("source") == "yandex_fleet" }.forEach {
                val item = it.getJSONObject("incoming")
                val id = item.id("id")
                factUids += kind to id
                // Each live fleet fact needs exactly one ownership row with its kind and local id;
                // single throws on none or several.
                val owner = owners.single { owner -> owner.string("kind") == kind && owner.id("localId") == id }
                require(owner.id("bindingId") == it.getJSONObject("financialContext").id("bindingId"))
                // For an operation linked to an order, orderId holds the order's local id. The
                // order's owner row gives back the source id that prepare fed to
                // FleetIdentity.local.
                val orderKey = if (kind == "operation") item.optionalId("orderId")?.let { orderId ->
                    owners.single { owner -> owner.string("kind") == "order" && owner.id("localId") == orderId }.id("id")
                } else null
                // The local id must be re-derivable from the binding, source id, parent order
                // source id and operation kind, so a stored id cannot drift from its owner row.
                require(id == FleetIdentity.local(owner.id("bindingId"), owner.id("id"), orderKey, if (kind == "operation") item.string("kind") else null))
            }
        }
        require(owners.size == factUids.size)
        UnifiedLegacyReviews.validate(root, state)
    }

    /**
     * Builds a version 9 unified snapshot whose day book starts at cutover and whose archive
     * stores the old state encoded whole. A binding is required as soon as the old state has any
     * yandex_fleet order or operation, and apiConnected additionally marks the source period as
     * fed by the API.
     */
    fun prepare(old: ProductSnapshot, terms: DayTerms, cutover: Long,
                binding: String? = null, apiConnected: Boolean = binding != null): UnifiedSnapshot {
        // The old state must not be unified or have a day book, and every shift and trip must be
        // finished by cutover, which matches read's work floor check.
        require(old.unified == null && old.dayBook == null && old.shifts.all { it.endedAt != null && it.endedAt!! <= cutover &&
            it.trips.all { trip -> trip.completedAt <= cutover } })
        val config = requireNotNull(old.config)
        val zone = java.time.ZoneId.of(config.zone)
        val localDate = java.time.Instant.ofEpochMilli(cutover).atZone(zone).toLocalDate()
        // terms must start on the cutover's local day.
        require(terms.from == localDate)
        val oldPayload = AccountSnapshot.encode(old)
        // This is the same rule as rentPeriod. With rentMinute 360 and a cutover at local 02:00,
        // the rent day is the previous local day.
        val rentDay = if (cutover < localDate.atTime(terms.rentMinute / 60, terms.rentMinute % 60).atZone(zone)
                .toInstant().toEpochMilli()) localDate.minusDays(1) else localDate
        // A shift's paid rent days come from its daily cost rows with positive rent; a shift
        // without those rows counts its start day when its own rent is positive.
        val shiftRentDays = old.shifts.flatMap { shift -> shift.dailyCosts
            ?.filter { it.rent > 0 }?.map { it.day }
            ?: shift.takeIf { it.rent > 0 }?.let { listOf(OutsideOperations.today(it.startedAt, config.zone).toString()) }
            ?: emptyList() }
        // Manual rent operations that are accepted, active and positive also count as paid days.
        val outsideRentDays = old.outside.mapNotNull { entry ->
            entry.accepted?.takeIf { it.active && it.source == "manual" && it.kind == "rent" &&
                it.amount > 0 }?.day
        }
        val rentDays = shiftRentDays + outsideRentDays
        // The period at cutover counts as paid if rent was recorded on the cutover's local day or
        // on the day its rent period started. read later requires this value to equal rentPeriod
        // at archivedAt, which prepare sets to cutover.
        val covered = if (rentDays.contains(localDate.toString()) ||
            rentDays.contains(rentDay.toString())) rentPeriod(cutover, terms.rentMinute, zone) else null
        // Insurance changes after cutover become extra terms starting on their local day.
        // associateBy keeps the last entry for each day, the sorted map orders them, and each must
        // fall strictly after terms.from.
        val periods = config.insuranceSchedule.filter { it.effectiveAt > cutover }.associateBy {
            java.time.Instant.ofEpochMilli(it.effectiveAt).atZone(zone).toLocalDate()
        }.toSortedMap().map { (from, insurance) ->
            require(from > terms.from)
            terms.copy(from = from, insurance = insurance.amount, insurancePeriod = insurance.period)
        }
        val boundaryConfig = config.copy(energyPrices = old.pricesAt(cutover, config))
        val categories = old.categories
        val first = DayBook(config.zone, listOf(terms) + periods)
        // Shifts are empty because the history lives in the archive; dayV1 builds the activation
        // JSON, which is patched below.
        val state = ProductSnapshot(config = boundaryConfig, shifts = emptyList(), categories = categories, dayBook = first)
        val root = UnifiedActivation.dayV1(state, cutover).toJson()
        root.getJSONObject("dayBook").getJSONObject("origin").put("kind", "legacy_archive")
            .put("historyFrom", cutover).put("previousSnapshotVersion", JSONObject(oldPayload).number("version"))
        // The activation JSON must hold exactly one source period, which is moved to start at
        // cutover.
        val sourcePeriod = root.getJSONObject("dayBook").rows("sourcePeriods").single().put("from", cutover)
            .put("id", "accounting-activation")
        if (binding != null) {
            require(binding.matches(Regex("[0-9a-f]{64}")))
            if (apiConnected) {
                sourcePeriod.put("source", "api").put("bindingId", binding)
            }
        }
        // apiConnected may only be true together with a binding.
        require(!apiConnected || binding != null)
        val owners = JSONArray()
        // Built before the loops so that operations can translate their source orderId into the
        // parent order's local id.
        val orderProjection = old.orders.filter { it.incoming.source == "yandex_fleet" }
            .associate { it.incoming.id to FleetIdentity.local(requireNotNull(binding), it.incoming.id) }
        old.orders.filter { it.incoming.source == "yandex_fleet" }.forEach { entry ->
            val local = orderProjection.getValue(entry.incoming.id)
            owners.put(owner("order", entry.incoming.id, requireNotNull(binding), local, "legacy"))
            // Each order is copied under its local id in the same stripped form acceptance()
            // produces, with no acceptance and no shift, keeping its energy prices and manual
            // assignment.
            root.getJSONArray("orders").put(
                JSONObject().put("incoming", JSONObject(OrderCodec.encode(entry.incoming.copy(
                    id = local, route = emptyList(), details = null, calculation = entry.incoming.calculationFacts()
                ))))
                    .put("accepted", JSONObject.NULL).put("shiftId", JSONObject.NULL)
                    .put("energyPrices", entry.energyPrices?.encode() ?: JSONObject.NULL)
                    .put("manualAssignment", entry.manualAssignment)
                    .put("financialContext", prepareContext(binding, cutover, old, entry.shiftId))
            )
        }
        old.outside.filter { it.incoming.source == "yandex_fleet" }.forEach { entry ->
            val item = entry.incoming
            val local = FleetIdentity.local(
                requireNotNull(binding), item.id, item.orderId, item.kind)
            owners.put(owner("operation", item.id, requireNotNull(binding), local, "legacy"))
            // The parent order's shift, if any, sets the operation's tax basis. single and
            // getValue throw when the parent is absent or is not a fleet order.
            val parentOrder = item.orderId?.let { id -> old.orders.single { it.incoming.id == id } }
            root.getJSONArray("outside").put(JSONObject(OutsideOperations.encode(OutsideEntry(item.copy(
                id = local,
                orderId = item.orderId?.let(orderProjection::getValue)
            )))).put("financialContext", prepareContext(binding, cutover, old, parentOrder?.shiftId)))
        }
        // archivedAt starts equal to cutover and revision starts at 1; register raises the
        // revision, and continuity keeps archivedAt fixed.
        root.put("version", 9).put("legacyArchive", JSONObject()
            .put("version", 1).put("revision", 1).put("payload", oldPayload).put("cutover", cutover)
            .put("archivedAt", cutover).put("anchorActionId", JSONObject.NULL)
            .put("boundaryHistory", JSONArray().put(JSONObject()
                .put("at", cutover).put("actionRevision", JSONObject.NULL).put("evidence", JSONObject.NULL)))
            .put("costBridge", JSONObject().put("rentMinute", terms.rentMinute)
                .put("coveredRentPeriodStart", covered ?: JSONObject.NULL)
                .put("insuranceFrom", localDate.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()))
            .put("ownership", owners).put("reviews", JSONArray()))
        // The built JSON goes through the snapshot codec before it is returned.
        return UnifiedSnapshotCodec.decode(root.toString())
    }

    /**
     * Builds the financial context shared by orders and operations: the binding id plus, when the
     * fact had a shift, that shift's configured tax status captured at cutover.
     */
    private fun prepareContext(binding: String?, cutover: Long,
                               state: ProductSnapshot, shiftId: String?): JSONObject =
        JSONObject().put("version", 1).put("bindingId", requireNotNull(binding))
            .put("taxSelection", shiftId?.let {
                JSONObject().put("basisShiftId", it).put("capturedAt", cutover)
                    .put("status", state.shifts.single { shift -> shift.id == it }.config.taxStatus ?: JSONObject.NULL)
            } ?: JSONObject.NULL)

    /**
     * Legacy rows start unhydrated and rows of any other epoch start hydrated, with no release
     * recorded.
     */
    fun owner(kind: String, sourceId: String, binding: String, localId: String,
              epoch: String) = JSONObject()
        .put("kind", kind).put("id", sourceId).put("bindingId", binding).put("localId", localId)
        .put("epoch", epoch).put("hydrated", epoch != "legacy")
        .put("releasedAcceptance", JSONObject.NULL)

    /**
     * Applies the same stripping as prepare; continuity compares released acceptances against this
     * form.
     */
    fun acceptance(order: IncomingOrder) =
        order.copy(route = emptyList(), details = null, calculation = order.calculationFacts())

    /**
     * Merges ownership rows, matching on kind, source id and binding. An existing row may only
     * change hydrated from false to true, and all its other fields must already agree. The
     * revision rises once per call, and only when a row was added or hydrated.
     */
    fun register(root: JSONObject, owners: List<JSONObject>) {
        val item = root.optJSONObject("legacyArchive") ?: return
        val current = item.rows("ownership").toMutableList()
        var changed = false
        owners.forEach { owner ->
            val existing = current.singleOrNull {
                it.string("kind") == owner.string("kind") &&
                    it.id("id") == owner.id("id") &&
                    it.id("bindingId") == owner.id("bindingId")
            }
            if (existing != null) {
                // The comparison ignores hydrated and releasedAcceptance by copying the incoming
                // values onto a copy of the existing row.
                require(StorageJson.same(JSONObject(existing.toString()).put("hydrated", owner.flag("hydrated"))
                    .put("releasedAcceptance", owner.get("releasedAcceptance")), owner))
                require(!existing.flag("hydrated") || owner.flag("hydrated"))
                // When hydrated is unchanged, nothing is written, and a differing
                // releasedAcceptance is left as it was.
                if (existing.flag("hydrated") == owner.flag("hydrated")) return@forEach
                existing.put("hydrated", true)
            } else {
                current += owner
            }
            changed = true
        }
        if (changed) item.put("ownership", JSONArray(current))
            .put("revision", item.number("revision") + 1)
    }

    /**
     * Checks that a new snapshot is an allowed successor of an old one as far as the archive goes;
     * the archive must be present in both or in neither.
     */
    fun continuity(old: JSONObject, new: JSONObject) {
        val left = old.optJSONObject("legacyArchive")
        val right = new.optJSONObject("legacyArchive")
        require((left == null) == (right == null))
        left ?: return
        right!!
        // The revision never falls, and an unchanged revision means an identical archive.
        require(right.number("revision") >= left.number("revision"))
        require(right.number("revision") != left.number("revision") ||
            StorageJson.same(left, right))
        require(left.number("archivedAt") == right.number("archivedAt"))
        // Once set, anchorActionId stays fixed; while it is null, it may be filled in.
        require(left.isNull("anchorActionId") || left.id("anchorActionId") == right.id("anchorActionId"))
        // The rent bridge values are fixed; insuranceFrom is not compared here.
        listOf("rentMinute", "coveredRentPeriodStart").forEach {
            require(StorageJson.same(left.getJSONObject("costBridge").get(it), right.getJSONObject("costBridge").get(it)))
        }
        val oldHistory = left.rows("boundaryHistory")
        val newHistory = right.rows("boundaryHistory")
        // Boundary history is append-only: the old entries must remain an unchanged prefix.
        require(oldHistory.size <= newHistory.size)
        oldHistory.forEachIndexed { index, item -> require(StorageJson.same(item, newHistory[index])) }
        val oldState = AccountSnapshot.decode(left.string("payload"))
        val newState = AccountSnapshot.decode(right.string("payload"))
        oldState.orders.filter { it.incoming.source == "yandex_fleet" }.forEach { entry ->
            val next = newState.orders.single { it.incoming.id == entry.incoming.id }
            require(entry.incoming == next.incoming)
            // A legacy fleet order's acceptance may change only by being cleared or by being set
            // to the incoming or accepted value that UnifiedLegacyFinance derives for that order
            // from the old snapshot. The new ownership row must then record a released acceptance.
            if (entry.accepted != next.accepted) {
                val afterAccept = requireNotNull(UnifiedLegacyFinance.state(UnifiedSnapshotCodec.decode(old.toString())))
                    .orders.single { it.incoming.id == entry.incoming.id }
                require(next.accepted == null || next.accepted == afterAccept.incoming ||
                    next.accepted == afterAccept.accepted)
                require(right.rows("ownership").single {
                    it.string("kind") == "order" && it.id("id") == entry.incoming.id
                }.isNull("releasedAcceptance").not())
            }
        }
        oldState.outside.filter { it.incoming.source == "yandex_fleet" }.forEach { entry ->
            val next = newState.outside.single { it.incoming.id == entry.incoming.id }
            // Legacy fleet operations are frozen entirely.
            require(entry.incoming == next.incoming && entry.accepted == next.accepted)
        }
        val resynchronized = new.getJSONObject("dayBook").getJSONObject("origin")
        // The day book origin may differ only in historyFrom.
        require(StorageJson.same(JSONObject(old.getJSONObject("dayBook").getJSONObject("origin").toString())
            .put("historyFrom", resynchronized.number("historyFrom")), resynchronized))
        // Each old ownership row must still exist exactly once, matched by kind and local id.
        left.rows("ownership").forEach {
            val after = right.rows("ownership").single { candidate ->
                candidate.string("kind") == it.string("kind") &&
                    candidate.id("localId") == it.id("localId")
            }
            require(!it.flag("hydrated") || after.flag("hydrated"))
            // A release that appears now must come with the order's acceptance changing or its
            // shift being cleared. It must also equal the stripped old acceptance, or the stripped
            // incoming order when nothing was accepted; otherwise the release must be unchanged.
            if (it.isNull("releasedAcceptance") && !after.isNull("releasedAcceptance")) {
                val leftEntry = oldState.orders.single { entry -> entry.incoming.id == it.id("id") }
                val rightEntry = newState.orders.single { entry -> entry.incoming.id == it.id("id") }
                require(leftEntry.accepted != rightEntry.accepted ||
                    leftEntry.shiftId != null && rightEntry.shiftId == null)
                val archived = OrderCodec.decode(after.getJSONObject("releasedAcceptance").toString())
                require(archived == acceptance(leftEntry.accepted ?: leftEntry.incoming))
            } else require(StorageJson.same(it.get("releasedAcceptance"), after.get("releasedAcceptance")))
            // Apart from hydrated and releasedAcceptance, the row must be unchanged.
            require(StorageJson.same(JSONObject(it.toString()).put("hydrated", after.flag("hydrated"))
                .put("releasedAcceptance", after.get("releasedAcceptance")), after))
        }
        // Old reviews keep their identity fields, and a resolved review is frozen whole. New
        // reviews may appear, since only old ones are looked up.
        left.rows("reviews").forEach {
            val after = right.rows("reviews").single { review -> review.id("id") == it.id("id") }
            listOf("shiftId", "reason", "basis", "createdAt").forEach { field ->
                require(StorageJson.same(it.get(field), after.get(field)))
            }
            if (!it.isNull("resolvedAt")) require(StorageJson.same(it, after))
        }
    }
}
