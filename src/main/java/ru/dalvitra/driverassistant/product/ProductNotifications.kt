/*
 * Builds the in-app notice list from a product snapshot and round-trips notices through JSON text.
 * Reconcile resolves each pending order's shift once and reuses that map for three kinds of
 * notice: trips with no shift, the maintenance warning, and one notice per shift with pending
 * order or bonus updates. The new notices are then merged by id with the notices stored in the
 * snapshot, so read flags and recorded revisions carry over, and sorted newest first. Encode and
 * decode map one notice to and from a JSON object.
 */
package ru.dalvitra.driverassistant.product

import kotlin.math.max
import org.json.JSONObject

object ProductNotifications {
    fun shiftId(state: ProductSnapshot, entry: OrderEntry, now: Long): String? =
        ShiftUpdates.target(state, entry, now)

    fun reconcile(state: ProductSnapshot, now: Long): List<ProductNotice> {
        // Only pending orders get an entry, mapped to their shift id or null, so an order's shift
        // is resolved once and the same value serves both the unassigned check and the per-shift
        // grouping.
        val targets = state.orders.filter(OrderEntry::pending).associate { it.incoming.id to shiftId(state, it, now) }
        val notices = mutableListOf<ProductNotice>()
        // Orders with status "in_progress" are left out here even when they have no shift.
        val unassigned = state.orders.filter { it.pending && targets[it.incoming.id] == null && it.incoming.status != "in_progress" }
        if (unassigned.isNotEmpty()) {
            notices += ProductNotice(
                "unassigned",
                "Есть поездки без смены",
                "Поездок: ${unassigned.size}. Они пока не входят в итоги смен.",
                unassigned.associate { it.incoming.id to 0L },
                now
            )
        }
        val config = state.config
        val remaining = state.kilometersUntilMaintenance()
        // The warning starts at 500 km or less: 120 remaining gives "approaching" with stage 0,
        // while 0 or below gives "time for service" with stage 1.
        if (config != null && config.maintenancePrice > 0L && remaining != null && remaining <= 500L) {
            notices += ProductNotice(
                "maintenance:${config.lastMaintenanceOdometer}",
                if (remaining <= 0L) "Пора пройти ТО" else "Приближается ТО",
                if (remaining <= 0L) "Отметьте выполненное обслуживание в профиле автомобиля." else "До следующего ТО: $remaining км.",
                mapOf("stage" to if (remaining <= 0) 1L else 0L),
                now
            )
        }
        // Candidate shifts come from pending orders and from shifts of outside entries that need
        // bonus review; each is kept once and only while it still has pending orders or pending
        // bonuses.
        notices += (targets.values.filterNotNull() + state.outside.filter { ShiftBonuses.needsReview(state, it) }
            .flatMap { ShiftBonuses.targets(state, it) })
            .distinct()
            .filter { target ->
                state.orders.any { it.pending && targets[it.incoming.id] == target } ||
                    ShiftBonuses.pending(state, target).isNotEmpty()
            }
            .map { target ->
                val orders = state.orders.filter { it.pending && targets[it.incoming.id] == target }
                val bonuses = ShiftBonuses.pending(state, target)
                // Bonus keys get the "bonus:" prefix so they cannot collide with order ids in the
                // same versions map.
                val versions = orders.associate { it.incoming.id to it.incoming.revision } +
                    bonuses.associate { "bonus:${it.incoming.id}" to it.incoming.revision }
                ProductNotice(
                    "changes:$target",
                    "Получены новые данные по смене",
                    "Обновлений: ${orders.size + bonuses.size}. Ожидаем полные данные источника. Итоги обновятся автоматически.",
                    versions,
                    now,
                    shiftId = target
                )
            }
        // Merge with previously stored notices: a newer version marks the notice unread and bumps its time.
        return notices.map { notice ->
            val old = state.notices.firstOrNull { it.id == notice.id } ?: return@map notice
            // A version counts as newer if its key is new or its revision is higher; old {a:2}
            // with new {a:3} makes the notice unread with updatedAt now, while new {a:2} keeps the
            // old time and read flag.
            val newerVersion = notice.versions.any { (key, version) -> version > (old.versions[key] ?: return@any true) }
            // The merged versions keep keys absent from the new notice and take the larger
            // revision per key.
            notice.copy(
                versions = old.versions + notice.versions.mapValues { (key, version) ->
                    max(version, old.versions[key] ?: version)
                },
                updatedAt = if (newerVersion) now else old.updatedAt,
                read = old.read && !newerVersion
            )
        }.sortedWith(compareByDescending<ProductNotice> { it.updatedAt }.thenBy { it.id })
    }

    /**
     * A missing shift id is written as JSON null, which decode turns back into null through
     * isNull.
     */
    fun encode(n: ProductNotice) = JSONObject()
        .put("id", n.id)
        .put("title", n.title)
        .put("body", n.body)
        .put("versions", JSONObject(n.versions))
        .put("updatedAt", n.updatedAt)
        .put("read", n.read)
        .put("shiftId", n.shiftId ?: JSONObject.NULL)
        .toString()

    /**
     * Missing required fields make the org.json getters throw instead of returning defaults.
     */
    fun decode(text: String): ProductNotice {
        val json = JSONObject(text)
        val versions = json.getJSONObject("versions")
        return ProductNotice(
            id = json.getString("id"),
            title = json.getString("title"),
            body = json.getString("body"),
            versions = versions.keys().asSequence().associateWith(versions::getLong),
            updatedAt = json.getLong("updatedAt"),
            read = json.getBoolean("read"),
            shiftId = if (json.isNull("shiftId")) null else json.getString("shiftId")
        )
    }

}
