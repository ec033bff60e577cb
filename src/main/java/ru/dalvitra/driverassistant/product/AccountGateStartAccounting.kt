/*
 * Starts accounting through the sync engine with the given config, day terms and expense
 * categories, using a database opened only for this call. On failure it returns an error status
 * that keeps the accounting value currently held in the caller's state.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context

import androidx.compose.runtime.MutableState

import ru.dalvitra.driverassistant.auth.AuthSession

internal fun startAccountingResult(
    context: Context,
    config: DriverConfig,
    terms: DayTerms,
    list: List<ExpenseCategory>,
    session: AuthSession,
    status: MutableState<SyncStatus>
): SyncStatus = runCatching {
    ProductDatabase(context).use { database ->
        AccountSyncEngine(
            database = database,
            api = HttpAccountSyncApi("https://cloud-api.fleet-sync.example", false, context = context),
            unifiedInstallation = UnifiedClient.installation(context, database),
            backupAccounting = { owner, payload ->
                UnifiedClient.backupAccounting(context, owner, payload)
            },
            // Only the session that started accounting may be used; a changed login yields none.
            currentSession = {
                accountSession(context)?.takeIf {
                    // Because both token and user id must match, a refreshed token for the same
                    // user also yields no session.
                    it.token == session.token && it.userId == session.userId
                }
            }
        ).startAccounting(config, terms, list)
    }
}.getOrElse { SyncStatus("error", accounting = status.value.accounting) }
