package ru.dalvitra.driverassistant.product

import android.content.Context
import kotlin.jdk7.use
import ru.dalvitra.driverassistant.BuildConfig

// Any failure while syncing is reported as an error status instead of being thrown.
suspend fun accountSyncResult(context: Context?, consent: Boolean, hasCloudData: Boolean): SyncStatus =
    runCatching {
        // A null context throws here and, inside runCatching, becomes an error status rather than
        // a crash.
        val base = checkNotNull(context)
        // use closes the database once the sync ends, including when it fails.
        ProductDatabase(base).use {
            val api = HttpAccountSyncApi("https://sync-api.example", BuildConfig.DEBUG)
            AccountSyncEngine(it, api) { checkNotNull(context).accountSession() }.run(consent)
        }
    }.getOrDefault(SyncStatus(if (hasCloudData) "error" else "loaderror"))
