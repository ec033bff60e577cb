/*
 * Downloads a paged fleet record set into a scratch directory, checking each page before storing
 * it, and passes the stored pages to apply only after the final page. receive clears and recreates
 * the directory around download, and deletes it again whether download returns or throws. Each
 * page's next_after becomes the start of the next request, and every page must carry the sequence
 * that the first one set.
 */
package ru.dalvitra.driverassistant.product

import java.io.File
import org.json.JSONObject

object FleetPages {
    private const val MAX_PAGES = 32
    private const val MAX_ROWS = 4_000
    private const val MAX_BYTES = 2 * 1024 * 1024

    // Integers at or above 2^53 are not exactly representable as JSON doubles.
    private const val LIMIT = 1L shl 53
    /**
     * Only an Int or a Long passes, and it must stay below 2^53 so the value is exact.
     */
    private fun number(value: Any): Long {
        require(value is Int || value is Long)
        return (value as Number).toLong().also {
            require(it in 0..<LIMIT)
        }
    }

    fun receive(
        owner: String,
        directory: File,
        fetch: (Long, Long?) -> JSONObject?,
        apply: (Sequence<JSONObject>) -> Unit,
    ) {
        check(directory.deleteRecursively() && directory.mkdirs())
        try {
            download(owner, directory, fetch, apply)
        } catch (error: Throwable) {
            check(directory.deleteRecursively())
            throw error
        }
        check(directory.deleteRecursively())
    }

    private fun download(
        owner: String,
        directory: File,
        fetch: (Long, Long?) -> JSONObject?,
        apply: (Sequence<JSONObject>) -> Unit,
    ) {
        var after = 0L
        var sequence: Long? = null
        repeat(MAX_PAGES) { index ->
            val page = fetch(after, sequence)
            if (page == null) {
                // A null page ends the download without calling apply, but only on the first
                // request.
                require(after == 0L)
                return
            }
            require(
                number(page["schema_version"]) == 1L &&
                    page.getString("user_id") == owner,
            )
            val pageSequence = number(page["sequence"]).also {
                require(sequence == null || sequence == it)
            }
            val array = page.getJSONArray("records")
            require(array.length() <= MAX_ROWS && page.toString().toByteArray().size <= MAX_BYTES)
            val revisions = (0 until array.length()).map {
                number(array.getJSONObject(it)["revision"])
            }
            if (revisions.isNotEmpty()) {
                require(revisions.all { it in 1..pageSequence })
            }
            // Example: after 0, revisions 3 and 7, sequence 10 and next_after 7 all pass, and the
            // next fetch is (7, 10). A next_after of 10 would fail, because it must stay below the
            // sequence.
            val next = if (page.has("page_after") || page.has("next_after")) {
                require(number(page["page_after"]) == after && page.has("next_after"))
                if (page.isNull("next_after")) {
                    null
                } else {
                    number(page["next_after"])
                        .also { next -> require(next > after && next < pageSequence && next == revisions.maxOrNull()) }
                }
            } else {
                // A page without cursor keys is allowed only as the first and only page.
                require(after == 0L)
                null
            }
            if (revisions.isNotEmpty()) require(requireNotNull(revisions.maxOrNull()) > after)
            File(directory, "$index.json").writeText(page.toString())
            if (next == null) {
                // The files are read back lazily while apply iterates, before receive deletes
                // them.
                return apply((0..index).asSequence().map { JSONObject(File(directory, "$it.json").readText()) })
            }
            after = next
            sequence = pageSequence
        }
        error("Fleet page limit exceeded")
    }
}
