/*
 * Stores one accounting policy and at most one pending sync request per user in the
 * account_accounting table. policy decodes the stored JSON, and remember checks a new policy
 * against the stored one before writing it. observePending and prepare each run inside an
 * AccountSyncStore transaction. observePending claims and locks the account_sync row for the user
 * and clears fleet_shift_hint. prepare builds a request once and stores it, and complete clears
 * it.
 */
package ru.dalvitra.driverassistant.product

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

internal class AccountSyncAccounting(private val database: ProductDatabase) {
  /**
   * AccountingPolicy.decode reads the policy from under an "accounting" key, so the stored column
   * is wrapped before decoding; a user without a row yields null.
   */
  fun policy(user: String): AccountingPolicy? = database.readableDatabase.rawQuery(
    "SELECT policy FROM account_accounting WHERE user_id=?",
    arrayOf(user),
  ).use { c -> if (c.moveToFirst()) AccountingPolicy.decode(JSONObject().put("accounting", JSONObject(c.getString(0)))) else null }

  fun remember(user: String, policy: AccountingPolicy) {
    // A stored policy must accept the new one through requireSuccessor; a user's first policy is
    // stored without that check.
    policy(user)?.requireSuccessor(policy)
    val values = ContentValues().apply { put("policy", policy.json().toString()) }
    // Upsert: update first, and only when no row matched add user_id and insert, where
    // insertOrThrow raises on failure.
    if (database.writableDatabase.update("account_accounting", values, "user_id=?", arrayOf(user)) == 0) {
      values.put("user_id", user)
      database.writableDatabase.insertOrThrow("account_accounting", null, values)
    }
  }

  /**
   * live is called before any write and again after all writes; the stored state must equal
   * expected and be unowned or already owned by this user.
   */
  fun observePending(user: String, policy: AccountingPolicy, expected: AccountSyncStore.State, live: () -> Unit) = AccountSyncStore(database).transaction {
    live()
    require(policy.required)
    val current = AccountSyncStore(database).state()
    require(current == expected && (current.owner == null || current.owner == user))
    remember(user, policy)
    check(database.writableDatabase.update("account_sync", ContentValues().apply {
      put("owner", user)
      put("locked", 1)
    }, "id=1", null) == 1)
    database.writableDatabase.delete("fleet_shift_hint", null, null)
    live()
  }

  // The stored request is read back in 100000-character chunks.
  @Throws(JSONException::class)
  fun request(user: String): JSONObject? = database.readableDatabase.rawQuery("SELECT length(request) FROM account_accounting WHERE user_id=?", arrayOf(user)).use { c ->
    if (!c.moveToFirst() || c.isNull(0)) return null
    val out = StringBuilder()
    // substr is 1-based, so a request of length 250000 is read from starts 1, 100001 and 200001.
    for (start in 1..c.getInt(0) step 100_000) database.readableDatabase.rawQuery("SELECT substr(request,?,100000) FROM account_accounting WHERE user_id=?", arrayOf(start.toString(), user)).use {
      // Each chunk query must return a row, otherwise check throws IllegalStateException.
      check(it.moveToFirst())
      out.append(it.getString(0))
    }
    return JSONObject(out.toString())
  }

  fun prepare(user: String, remote: JSONObject, candidate: () -> UnifiedSnapshot): JSONObject = AccountSyncStore(database).transaction {
    val policy = policy(user); require(policy != null && policy.required)
    // An unowned sync state is claimed for this user inside the same transaction.
    val owner = AccountSyncStore(database).state(false).owner; require(owner == null || owner == user)
    if (owner == null) database.writableDatabase.execSQL("UPDATE account_sync SET owner=? WHERE id=1", arrayOf(user))
    // A stored request is returned unchanged, with the same request_id and expected values, until
    // complete clears it; candidate is only invoked when none is stored.
    request(user) ?: run {
      val snapshot = candidate(); require(snapshot.version == 11)
      JSONObject()
        .put("request_id", UUID.randomUUID().toString())
        .put("expected_revision", remote.getLong("revision"))
        .put("expected_generation", remote.getLong("generation"))
        .put("schema_version", 1)
        .put("payload", snapshot.json)
        .also { request ->
          check(database.writableDatabase.update(
            "account_accounting",
            ContentValues().apply { put("request", request.toString()) },
            "user_id=?",
            arrayOf(user),
          ) == 1)
        }
    }
  }

  fun complete(user: String) {
    // Throws when the user has no accounting row.
    check(database.writableDatabase.update("account_accounting", ContentValues().apply { putNull("request") }, "user_id=?", arrayOf(user)) == 1)
  }

  companion object {
    fun create(db: SQLiteDatabase) = db.execSQL("CREATE TABLE account_accounting (user_id TEXT PRIMARY KEY, policy TEXT NOT NULL, request TEXT)")
  }
}
