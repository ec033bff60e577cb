/*
 * Holds an accounting mode read from the "accounting" entry of a remote JSON object: a status, an
 * optional start time and a revision. decode checks the entry and builds the policy, json writes
 * the same three keys back, and requireSuccessor checks whether a later policy may replace this
 * one.
 */
package ru.dalvitra.driverassistant.product

import org.json.JSONObject

data class AccountingPolicy(
    val status: String,
    val startedAt: Long?,
    val revision: Long
) {
    val required: Boolean get() = status == "pending"

    fun json(): JSONObject = JSONObject()
        .put("status", status)
        .put("started_at", startedAt ?: JSONObject.NULL)
        .put("revision", revision)

    /**
     * Throws IllegalArgumentException in three cases: the revision goes down, a pending policy
     * turns legacy, or an active policy changes status or start time.
     */
    fun requireSuccessor(next: AccountingPolicy) {
        require(next.revision >= revision)
        require(status != "pending" || next.status != "legacy")
        require(status != "active" || next.status == status && next.startedAt == startedAt)
    }

    companion object {
        fun decode(remote: JSONObject): AccountingPolicy {
            // A missing key means legacy with no start time and revision 0.
            if (!remote.has("accounting")) return AccountingPolicy("legacy", null, 0L)
            val value = remote.opt("accounting")
            require(value is JSONObject)
            val status = value.opt("status")
            require(status is String && status in listOf("legacy", "pending", "active"))
            val revision = value.opt("revision")
            require(revision is Long || revision is Int)
            val revisionValue = (revision as Number).toLong()
            require(revisionValue in 0 until 9_007_199_254_740_992L)
            val started = value.opt("started_at").let {
                if (it == JSONObject.NULL) null else {
                    require(it is Long || it is Int)
                    (it as Number).toLong().also { date ->
                        require(date in 1 until 9_007_199_254_740_992L)
                    }
                }
            }
            // started_at must be set exactly when the status is active, so a pending policy with a
            // start time throws.
            require(status == "active" == (started != null))
            return AccountingPolicy(status, started, revisionValue)
        }
    }
}
