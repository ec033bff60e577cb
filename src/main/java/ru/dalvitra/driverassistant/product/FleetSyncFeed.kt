/*
 * Pulls fleet observation pages from the sync API and passes them to a caller-supplied consumer,
 * by default run directly and optionally inside a caller-supplied transaction. The first page is
 * requested conditionally with a tag derived from the scope's stored receipt, and an unchanged
 * answer ends the call without applying anything. Otherwise FleetPages drives the paging, and the
 * etag is remembered for the scope only after apply returns. The live callback runs around every
 * fetch and apply step, and the receipt itself lives in the drafts row keyed by RECEIPT.
 */
package ru.dalvitra.driverassistant.product

import java.io.File
import kotlin.sequences.Sequence
import org.json.JSONObject

object FleetSyncFeed {
    fun receive(
        api: AccountSyncApi,
        receipt: AccountSyncPolicy,
        token: String,
        owner: String,
        scope: String?,
        directory: File,
        live: () -> Unit,
        transaction: ((() -> Unit) -> Unit) = { operation -> operation() },
        apply: (Sequence<JSONObject>) -> Unit
    ) {
        live()
        val feed = scope?.let(receipt::feedTag)
        val first = api.fleetPageResult(token, 0L, null, feed)
        live()
        if (first.unchanged) {
            // An unchanged answer is accepted only for a conditional request, and it must carry no
            // body.
            require(feed != null && first.value == null)
            return
        }
        FleetPages.receive(owner, directory, { after, sequence ->
            live()
            val page =
                if (after == 0L && sequence == null) first.value
                else api.fleetPage(token, after, sequence)
            live()
            page
        }) { pages ->
            transaction {
                live()
                apply(pages)
                live()
                // Because this runs after apply, an apply that throws leaves the stored etag as it
                // was.
                scope?.let { receipt.rememberFeed(it, first.etag) }
            }
        }
        live()
    }

    const val RECEIPT = "internal:fleet-feed-receipt"

    /**
     * The receipt is stored as the payload of the drafts row with id RECEIPT, and a missing row
     * reads as null.
     */
    fun receipt(database: ProductDatabase) = AccountSyncPolicy(
        {
            database.readableDatabase.rawQuery(
                "SELECT payload FROM drafts WHERE id=?",
                arrayOf(RECEIPT)
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        },
        { database.saveDraft(RECEIPT, it) }
    )

    fun clear(database: ProductDatabase) {
        // Saving null under RECEIPT drops whatever receipt payload was stored.
        database.saveDraft(RECEIPT, null)
    }
}
