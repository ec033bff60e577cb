/*
 * Turns one fleet feed page into outside operations on a ProductSnapshot. The decoded feed first
 * goes to OrderImport, then each transaction record becomes an OutsideOperation, then each order's
 * commission summary can add refund operations. Amounts must be strict decimal strings and are
 * stored in RUB minor units (×100), rounded half-up, with the unrounded value kept as text. A
 * record that no longer yields an operation keeps its stored one, with the revision moved to the
 * page sequence. receivePages folds pages without reconciling and calls AutomaticUpdates.reconcile
 * once at the end, while receive reconciles each call by default.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.time.OffsetDateTime
import org.json.JSONObject

object FleetIncome {
    /**
     * Category groups counted as payment toward an order's price in inclusion; the extras below
     * count only when they affect the balance.
     */
    private val payments = setOf("cash_collected", "platform_card", "platform_corporate", "platform_promotion")
    private val extras = setOf("platform_tip", "platform_bonus")

    /**
     * Hex-encodes the SHA-256 of id behind "fleet:" and kind, so one external id always maps to
     * the same local id; for example localId("42", "transaction:") is "fleet:transaction:" plus 64
     * hex digits, and "and 255" keeps each byte non-negative for two-digit output.
     */
    private fun localId(id: String, kind: String = ""): String {
        val hash = MessageDigest.getInstance("SHA-256").digest(id.toByteArray());
        return "fleet:$kind${hash.joinToString("") { "%02x".format(it.toInt() and 255) }}"
    }

    /**
     * Accepts only a JSON string of at most 20 characters with up to four fraction digits, so
     * "12.5" passes while the number 12.5 or "1.23456" fails require with
     * IllegalArgumentException.
     */
    private fun decimal(row: JSONObject, key: String): BigDecimal {
        val value = row.get(key);
        require(value is String && value.length <= 20 && value.matches(Regex("-?[0-9]+(\\.[0-9]{1,4})?")));
        return BigDecimal(value)
    }

    fun receivePages(
        state: ProductSnapshot,
        pages: Sequence<JSONObject>,
        owner: String,
        now: Long,
    ): ProductSnapshot = AutomaticUpdates.reconcile(pages.fold(state) { current, page ->
        receive(current, page, owner, now, false)
    }, now)

    /**
     * Works from transportImported, while existing is taken from the incoming state, so earlier
     * fleet operations are found even after OrderImport changes the snapshot.
     */
    fun receive(state: ProductSnapshot, feed: JSONObject, owner: String, now: Long, reconcile: Boolean = true): ProductSnapshot {
        val transportImported = OrderImport.receive(state, FleetImport.decode(feed, owner), now, false);
        val sequence = feed.getLong("sequence")
        val records = (0 until feed.getJSONArray("records").length()).map { feed.getJSONArray("records").getJSONObject(it) }
        // Only transactions linked to an order feed the inclusion check, grouped by their
        // order_id.
        val included = records
            .filter { it.getString("kind") == "transaction" && !it.isNull("order_id") }
            .groupBy { it.getString("order_id") }
        val orders = records.filter { it.getString("kind") == "order" }.associateBy { it.getString("id") }
        // Null here means the split between payments and extras could not be settled, and that
        // null is stored as includedInOrder.
        val inclusions = included.keys.associateWith { inclusion(orders, included, it) }
        val existing = state.outside.filter { it.incoming.source == "yandex_fleet" }.associateBy { it.incoming.id }

        var next = records.filter { it.getString("kind") == "transaction" }
            .fold(transportImported) { current, row ->
                val id = row.getString("id")
                val incomingId = localId(id, "transaction:")
                val incoming = existing[incomingId]?.incoming
                // The order of cases matters: tips and bonuses that affect the balance are
                // classified before the order-link test, so a tip on an order still gets its own
                // operation, while other order-linked or non-balance rows yield null and only
                // refresh a stored operation.
                val kind = when {
                row.optString("category_group") == "platform_tip" && row.opt("affects_balance") == true -> "tip"
                row.optString("category_group") == "platform_bonus" && row.opt("affects_balance") == true -> "bonus"
                !row.isNull("order_id") || row.opt("affects_balance") == false -> null
                row.opt("affects_balance") != true -> "unclassified"
                row.optString("category_group") == "platform_fees" -> "service_fee"
                row.optString("category_group") == "partner_fees" -> "park_fee"
                row.optString("category_group") == "contractor_balance_withdraw" && row.optString("category_id") == "partner_service_transfer_commission" -> "transfer_fee"
                row.optString("category_group") == "contractor_balance_withdraw" && row.optString("category_id") == "partner_service_transfer" -> "balance_transfer"
                else -> "unclassified"
                } ?: return@fold if (incoming == null) current else OutsideOperations.receive(current, incoming.copy(revision = sequence), now, false)
                // Non-RUB rows are not imported; a stored operation for the same id only gets the
                // new revision.
                val minor = if (row.optString("currency_code") == "RUB") decimal(row, "amount").movePointRight(2) else return@fold incoming?.let { OutsideOperations.receive(current, it.copy(revision = sequence), now, false) } ?: current
                // Caps the rounded amount at one million RUB either way; for example "-12.3456"
                // becomes -1234.56 and rounds to -1235.
                require(minor.setScale(0, RoundingMode.HALF_UP).longValueExact() in -100_000_000L..100_000_000L)
                val eventAt = OffsetDateTime.parse(row.getString("event_at")).toInstant().toEpochMilli()
                // Event time must lie between the epoch and now.
                require(eventAt in 0..now)
                val orderId = if (row.isNull("order_id")) null else row.getString("order_id")
                // The day is the UTC date of the event, and deliveredAt keeps an earlier delivery
                // time but never before the event, else now.
                val operation = OutsideOperation(
                    id = incomingId, revision = sequence, kind = requireNotNull(kind), day = OutsideOperations.today(eventAt, "UTC").toString(),
                    amount = minor.setScale(0, RoundingMode.HALF_UP).longValueExact(), source = "yandex_fleet",
                    orderId = orderId?.let { localId(it) }, aggregator = orderId?.let { 0L }, park = orderId?.let { 0L },
                    includedInOrder = if (orderId == null) false else inclusions[orderId],
                    accruedAt = eventAt, deliveredAt = incoming?.deliveredAt?.coerceAtLeast(eventAt) ?: now,
                    exactAmount = minor.stripTrailingZeros().toPlainString(),
                )
                // A replay of the same revision only refreshes the stored operation in place
                val replay = current.outside.firstOrNull { it.incoming.id == incomingId }
                // Replaces in place only when the revision matches, the content differs, and
                // either just includedInOrder changed or an inactive operation that was not an
                // unlinked ledger becomes an unlinked ledger.
                val replayed = if (replay != null && replay.incoming != operation && replay.incoming.revision == sequence && (replay.incoming.copy(includedInOrder = operation.includedInOrder) == operation || !replay.incoming.active && !replay.incoming.isUnlinkedLedger() && operation.isUnlinkedLedger()))
                    current.copy(outside = current.outside.map {
                        if (it.incoming.id != incomingId) it else it.copy(incoming = operation)
                    })
                else current
                OutsideOperations.receive(replayed, operation, now, false)
            }

        next = orders.values.fold(next) { current, order ->
            val summary = order.optJSONObject("commission_summary"); require(!order.has("commission_summary") || summary != null && summary.get("version") == 1 && summary.keys().asSequence().toSet() == setOf("version", "aggregator", "park"))
            // Each order can yield two operations: the aggregator part becomes service_refund and
            // the park part becomes park_refund.
            listOf("aggregator" to "service_refund", "park" to "park_refund").fold(current) { inner, (party, category) ->
                val incomingId = localId("${order.getString("id")}:$party", "commission:")
                val incoming = existing[incomingId]?.incoming
                val row = summary?.getJSONObject(party)
                // Each party object must have exactly fee, credit and event_at, and any of them
                // may be null.
                require(row == null || row.keys().asSequence().toSet() == setOf("fee", "credit", "event_at"))
                val fee = row?.takeUnless { it.isNull("fee") }?.let { decimal(it, "fee") }
                val credit = row?.takeUnless { it.isNull("credit") }?.let { decimal(it, "credit") }
                require(listOfNotNull(fee, credit).all { it >= BigDecimal.ZERO && it <= BigDecimal.valueOf(1_000_000) })
                val eventAt = row?.takeUnless { it.isNull("event_at") }?.getString("event_at")?.let {
                    OffsetDateTime.parse(it).toInstant().toEpochMilli()
                }
                if (eventAt != null) require(eventAt in 0..now)
                // A missing or zero credit creates nothing new and only moves a stored refund to
                // this revision.
                if (credit == null || credit.signum() == 0)
                    return@fold incoming?.let { OutsideOperations.receive(inner, it.copy(revision = sequence), now, false) } ?: inner
                // A credit is accepted only with a zero fee, a known event time, RUB currency and
                // a zero commission for that party on the order.
                require(fee?.signum() == 0 && eventAt != null && order.optString("currency_code") == "RUB" && decimal(order, if (party == "aggregator") "aggregator_commission" else "park_commission").signum() == 0)
                // For example a credit of "15.5" becomes 1550 minor units.
                val credited = credit.movePointRight(2)
                    OutsideOperations.receive(inner, OutsideOperation(
                        id = incomingId, revision = sequence, kind = category, day = OutsideOperations.today(eventAt, "UTC").toString(),
                        amount = credited.setScale(0, RoundingMode.HALF_UP).longValueExact(), source = "yandex_fleet",
                        orderId = localId(order.getString("id")), aggregator = 0L, park = 0L,
                        accruedAt = eventAt, deliveredAt = incoming?.deliveredAt?.coerceAtLeast(eventAt) ?: now,
                        exactAmount = credited.stripTrailingZeros().toPlainString(),
                    ), now, false)
            }
        }
        return if (reconcile) AutomaticUpdates.reconcile(next, now) else next
    }

    /**
     * Returns false when payments alone equal the price, true when payments plus balance-affecting
     * tips and bonuses equal it, and null otherwise; with price "500", card 450 plus cash 50 gives
     * false, and card 450 plus tip 50 gives true.
     */
    private fun inclusion(orders: Map<String, JSONObject>, included: Map<String, List<JSONObject>>, linkedId: String?): Boolean? {
        if (linkedId == null) return false
        val order = orders[linkedId] ?: return null
        if (order.isNull("price")) return null
        // Drops non-payment rows that are marked as not affecting the balance.
        val rows = included[linkedId].orEmpty().filterNot { it.optString("category_group") !in payments && it.opt("affects_balance") == false }
        // Any remaining row in another currency, in an unknown group, or a non-payment row not
        // marked as affecting the balance makes the result undecidable.
        if (rows.any {
            it.optString("currency_code") != "RUB" ||
                it.optString("category_group") !in payments + extras + setOf("platform_fees", "partner_fees") ||
                it.optString("category_group") !in payments && it.opt("affects_balance") != true
            }) return null
        val payment = rows.filter { it.optString("category_group") in payments }.fold(BigDecimal.ZERO) { total, row -> total + decimal(row, "amount") }
        val extra = rows.filter { it.optString("category_group") in extras && it.opt("affects_balance") == true }.fold(BigDecimal.ZERO) { total, row -> total + decimal(row, "amount") }
        val price = decimal(order, "price")
        return when {
            // compareTo ignores scale, so a price of "500" matches a sum of 500.00.
            payment.compareTo(price) == 0 -> false
            (payment + extra).compareTo(price) == 0 -> true
            else -> null
        }
    }
}
