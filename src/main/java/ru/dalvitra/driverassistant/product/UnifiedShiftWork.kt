/*
 * Attributes orders to work shifts inside a JSON snapshot root and keeps the day book consistent
 * when shift timing changes. Each order gets a time span from its incoming data. An order is
 * assigned to a shift only when exactly one shift contains that span without touching a pause.
 * Without an explicit start, its span must also overlap no other order. refresh compares shift
 * timing before and after an edit, attaches idempotent reviews to affected day records, and then
 * re-runs assign. repairCancelled re-runs assign for a narrow set of cancelled fleet orders.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONArray
import org.json.JSONObject

internal object UnifiedShiftWork {
    /**
     * Returns the order's start and end, or null when the order cannot be placed in time. With an
     * explicit start, cancelled orders prefer the start from their calculation facts over
     * receivedAt.
     */
    private fun interval(row: JSONObject, now: Long, explicitStart: Boolean): Pair<Long, Long>? {
        val order = OrderCodec.decode(row.getJSONObject("incoming").toString())
        val explicitFacts = if (explicitStart && order.status == "cancelled") {
            order.calculationFacts()
        } else null
        val start = explicitFacts?.startedAt ?: order.receivedAt ?: return null
        // An order completed after now is not placed yet. A missing completedAt counts as now, so
        // it passes this check.
        if ((order.completedAt ?: now) > now) return null
        // In-progress orders run open-ended up to now. For example, receivedAt 100 with now 250
        // gives 100 to 250.
        if (order.status == "in_progress") return if (start > now) null else start to now
        // A missing completedAt, or one earlier than start, leaves a finished order without a
        // span.
        val end = order.completedAt?.takeIf { it >= start } ?: return null
        return start to end
    }

    /**
     * The span must lie within the shift's start and end, where an open shift ends at now, and
     * must not overlap any pause. A pause with no end is treated as lasting until now.
     */
    private fun fits(shift: JSONObject, span: Pair<Long, Long>, now: Long): Boolean {
        if (span.first < shift.number("startedAt") ||
            span.second > (shift.optionalNumber("endedAt") ?: now)
        ) return false
        return shift.rows("pauses").none { pause ->
            OrderAttribution.overlap(
                span.first,
                span.second,
                pause.number("start"),
                pause.optionalNumber("end") ?: now,
            )
        }
    }

    /**
     * single throws unless exactly one pause has pauseId. The pause must have an end, because
     * number("end") is read directly.
     */
    fun pauseCrossesOrder(root: JSONObject, s: JSONObject, pauseId: String, now: Long): Boolean {
        val pause = s.rows("pauses").single { it.id("id") == pauseId }
        return root.rows("orders").any { row ->
            val span = interval(row, now, UnifiedExplicitStart.at(root) != null)
            // An order with no span counts as crossing when it is currently assigned to this
            // shift, because the pause change cannot be checked against its time.
            if (span == null) {
                row.optionalId("shiftId") == s.id("id")
            } else {
                OrderAttribution.overlap(
                    span.first,
                    span.second,
                    pause.number("start"),
                    pause.number("end"),
                )
            }
        }
    }

    /**
     * before and root are the snapshots from before and after an edit. Only root is changed.
     */
    fun refresh(before: JSONObject, root: JSONObject, now: Long) {
        val shifts = root.rows("shifts")
        val previousShifts = before.rows("shifts")
        // A shift counts as changed when it was added, removed, or differs in startedAt, endedAt
        // or pauses.
        val changed = (previousShifts.map { it.id("id") } + shifts.map { it.id("id") }).distinct().filter { id ->
            val old = previousShifts.singleOrNull { it.id("id") == id }
            val current = shifts.singleOrNull { it.id("id") == id }
            old == null || current == null || listOf("startedAt", "endedAt", "pauses").any {
                !StorageJson.same(old[it], current[it])
            }
        }
        if (changed.isEmpty()) return
        val dayBook = root.getJSONObject("dayBook")
        val previousDayBook = dayBook.toString()
        // Mileage entries of every changed shift are dropped from the day book.
        dayBook.put("mileage", JSONArray(dayBook.rows("mileage").filterNot {
            it.id("shiftId") in changed
        }))
        changed.forEach { id ->
            val old = previousShifts.singleOrNull { it.id("id") == id }
            val current = shifts.singleOrNull { it.id("id") == id }
            // Days touched by the shift either before or after the change
            val days = listOfNotNull(old, current).flatMap { shift ->
                StandaloneDays.split(
                    UnifiedRecordCodec.shift(shift).copy(standalone = true),
                    now,
                ).map { it.day }
            }.toSet()
            // The review basis carries the old timeRevision plus one, so old 3 gives 4. A shift
            // with no previous version gives 1.
            val revision = (old?.number("timeRevision") ?: 0L) + 1
            dayBook.rows("records")
                .filter { it.date("day") in days && !it.isNull("income") }
                .forEach { record ->
                    val basis = JSONObject().put("shiftId", id).put("timeRevision", revision)
                    // The review id is derived from the day, the reason and the basis. Repeating
                    // the same change on the same day therefore finds the existing review and adds
                    // no duplicate.
                    val reviewId = UnifiedRecordCodec.reviewId(record.string("day"), "work_changed", basis)
                    if (record.rows("reviews").none { it.id("id") == reviewId }) {
                        record.getJSONArray("reviews").put(JSONObject()
                            .put("id", reviewId).put("reason", "work_changed").put("basis", basis)
                            .put("createdAt", now).put("resolvedAt", JSONObject.NULL)
                            .put("resolvedRecordRevision", JSONObject.NULL))
                        // A new review reopens the record: confirmed and rentChecked are reset and
                        // the record's own revision increases by one.
                        record.put("confirmed", false).put("rentChecked", false).put("revision", record.number("revision") + 1)
                    }
                }
        }
        // The day book revision is bumped once, and only when its serialized form actually
        // changed.
        if (dayBook.toString() != previousDayBook) dayBook.put("revision", dayBook.number("revision") + 1)
        // Assignment runs after the day book update so that orders follow the new shift times.
        assign(root, now)
    }

    fun repairCancelled(value: UnifiedSnapshot, now: Long): UnifiedSnapshot {
        // Only version 11 snapshots are repaired. Any other version is returned unchanged.
        if (value.version != 11) return value
        val root = value.toJson()
        val ids = root.rows("orders").filter { row ->
            val incoming = OrderCodec.decode(row.getJSONObject("incoming").toString())
            // Candidates are unassigned, non-manual cancelled orders whose source is yandex_fleet
            // and whose calculation facts have a start.
            row.isNull("shiftId") && !row.flag("manualAssignment") &&
                incoming.source == "yandex_fleet" && incoming.status == "cancelled" &&
                incoming.calculationFacts()?.startedAt != null
        }.map { it.getJSONObject("incoming").id("id") }.toSet()
        if (ids.isEmpty()) return value
        // assign is limited to these ids. Other orders keep their attribution, but their spans
        // still count in the overlap check.
        assign(root, now, onlyOrderIds = ids)
        return UnifiedSnapshotCodec.decode(root.toString())
    }

    fun assign(
        root: JSONObject,
        now: Long,
        preserveManual: Boolean = false,
        onlyOrderIds: Set<String>? = null,
    ) {
        val shifts = root.rows("shifts")
        val orders = root.rows("orders")
        val explicitStart = UnifiedExplicitStart.at(root)
        // Spans are computed for every order before any filtering. With an explicit start, orders
        // it does not make visible get no span.
        val intervals = orders.associate { row ->
            val incoming = OrderCodec.decode(row.getJSONObject("incoming").toString())
            incoming.id to if (
                explicitStart == null || UnifiedExplicitStart.visibleOrder(incoming, explicitStart)
            ) {
                interval(row, now, explicitStart != null)
            } else null
        }
        orders.forEach { order ->
            val incoming = order.getJSONObject("incoming")
            if (onlyOrderIds != null && incoming.id("id") !in onlyOrderIds) return@forEach
            // Manual assignments are kept when preserveManual is set or when an explicit start
            // exists.
            if ((preserveManual || explicitStart != null) && order.flag("manualAssignment")) return@forEach
            val span = intervals[incoming.id("id")]
            // Only a single fitting shift counts; without an explicit start, overlapping orders stay unassigned
            val shift = span?.let { interval ->
                shifts.singleOrNull { fits(it, interval, now) }
                    ?.takeIf {
                        explicitStart != null || orders.none { other ->
                        other !== order && intervals[other.getJSONObject("incoming").id("id")]?.let {
                            OrderAttribution.overlap(
                                interval.first,
                                interval.second,
                                it.first,
                                it.second,
                            )
                        } == true
                        }
                    }
            }
            // Every order processed here loses its manual flag. An order with no unique fitting
            // shift gets shiftId null.
            order.put("shiftId", shift?.id("id") ?: JSONObject.NULL).put("manualAssignment", false)
            if (shift == null) order.put("accepted", JSONObject.NULL)
            else {
                order.put(
                    "accepted",
                    if (order.getJSONObject("incoming").string("status") == "in_progress") {
                        JSONObject.NULL
                    } else {
                        order.getJSONObject("incoming")
                    },
                )
                if (!order.isNull("financialContext")) {
                    val context = order.getJSONObject("financialContext")
                    // The tax status is captured once from the shift's config and is never
                    // overwritten on later runs.
                    if (context.isNull("taxSelection")) context.put("taxSelection", JSONObject()
                        .put("status", ProductCodec.decodeConfig(shift.getJSONObject("config").toString()).taxStatus ?: JSONObject.NULL)
                        .put("basisShiftId", shift.id("id")).put("capturedAt", now))
                }
            }
        }
        // Outside rows whose source is yandex_fleet copy the shift attribution and financial
        // context of their linked order.
        root.rows("outside").forEach { row ->
            val incoming = row.getJSONObject("incoming")
            val linkedId = incoming.optionalId("orderId")
            if (onlyOrderIds != null && linkedId !in onlyOrderIds) return@forEach
            val linkedOrder = linkedId?.let { id -> orders.singleOrNull { it.getJSONObject("incoming").id("id") == id } }
            if (incoming.string("source") == "yandex_fleet") {
                row.put("acceptedShiftId", linkedOrder?.optionalId("shiftId") ?: JSONObject.NULL)
                // accepted is written only when the linked order has a shift. Otherwise, any
                // earlier value in the row stays as it is.
                if (linkedOrder?.optionalId("shiftId") != null) row.put("accepted", incoming)
                if (linkedOrder != null) row.put("financialContext", linkedOrder.get("financialContext"))
            }
        }
    }
}
