/*
 * Holds the last completed key and its clock time; recent is true only for that same non-null key
 * less than 45000 ticks later, never if the clock went backwards.
 */
package ru.dalvitra.driverassistant.product

class AccountSyncCoalescing(private val clock: () -> Long) {
  private var scope: String? = null
  private var completedAt = 0L

  fun recent(key: String?): Boolean = key != null && key == scope && clock() - completedAt in 0L..<45_000L

  fun remember(key: String?) {
    scope = key
    completedAt = clock()
  }

  fun clear() {
    scope = null
  }
}
