/*
 * Hosts the main screen, which loads a ProductSnapshot on one background executor, publishes it
 * into Compose state and turns each UI action into a write against either the unified account
 * document or the local ProductDatabase. Almost every write goes through perform or performResult.
 * Each refuses to start while another write is busy, runs on the io thread, schedules account sync
 * when local and acknowledged state differ, then sets snapshot on the UI thread and calls the
 * caller's done callback. After each successful result, syncRoute finds the active unpaused shift
 * on the io thread and starts or stops the route service. Lifecycle callbacks set foreground flags
 * that are shared with the notification and permission-warning objects, and onDestroy closes the
 * database on the same executor before shutting it down.
 */
package ru.dalvitra.driverassistant.product

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import ru.dalvitra.driverassistant.auth.AuthFailure
import ru.dalvitra.driverassistant.auth.AuthStore
import ru.dalvitra.driverassistant.radar.RadarActivity
import ru.dalvitra.driverassistant.track.RoutePermissionWarning
import ru.dalvitra.driverassistant.track.RouteStore
import ru.dalvitra.driverassistant.track.ShiftRouteService
import java.util.concurrent.Executors

@Suppress("TooManyFunctions")
class AzimuthActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before load runs. The lazy unifiedRuntime reads it, so touching
     * unifiedRuntime before onCreate would throw UninitializedPropertyAccessException.
     */
    private lateinit var database: ProductDatabase
    private val installation by lazy { AuthStore.installation(applicationContext) }
    private val unifiedRuntime by lazy { UnifiedRuntime(database, installation) }
    /**
     * One thread runs every database task in submission order. Work queued here finishes before
     * the close queued in onDestroy, and syncRoute's lock check never overlaps a write.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Null until the first successful performResult, and the UI shows ProductLoading until then.
     * syncRoute also compares against this value to drop results computed for an older snapshot.
     */
    private var snapshot by mutableStateOf<ProductSnapshot?>(null)
    /**
     * Guards against overlapping writes. performResult and queueDraft return silently while it is
     * true, so a second tap during a save is dropped, not queued.
     */
    private var busy by mutableStateOf(false)
    private var error by mutableStateOf<String?>(null)
    private var foreground by mutableStateOf(false)
    /**
     * Holds (event id, action) taken from a launch or new intent until ProductApp clears it
     * through the callback passed next to it.
     */
    private var fleetRequest by mutableStateOf<Pair<String, String>?>(null)
    /**
     * Generation counter for syncRoute. Each call increments it, and a result is applied only if
     * its captured generation is still the latest. Example: calls A and B take 5 and 6, so A's
     * callback sees 5 != 6 and does nothing.
     */
    private var routeCheck = 0L
    /**
     * Whatever the user answers, the callback re-runs syncRoute without requesting permission. The
     * service is then synced with the permission as it now stands, and the prompt is not launched
     * again from here.
     */
    private val routePermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { syncRoute() }

    /**
     * Takes one timestamp at call time and hands it to action in place of the runtime's second
     * argument, so the change is stamped with the moment of the tap. The clear set is passed on
     * unchanged.
     */
    private fun unifiedChange(expected: UnifiedSnapshot, clear: Set<String> = emptySet(), action: (UnifiedSnapshot, Long) -> UnifiedSnapshot) {
        val now = System.currentTimeMillis()
        unifiedRuntime.change(expected, now, clear) { current, _ -> action(current, now) }
    }

    /**
     * If either extra is missing, the method returns before removing anything. If both are
     * present, they are removed even when the id is not 36 characters or the action is not one of
     * the four accepted values. In that case fleetRequest keeps its previous value.
     */
    private fun readFleetIntent(value: Intent?) {
        if (value == null) return
        val id = value.getStringExtra("fleet_shift_event") ?: return
        val action = value.getStringExtra("fleet_shift_action") ?: return
        if (id.length == 36 && action in setOf("open", "start", "resume", "finish")) fleetRequest = id to action
        // Removing the extras means reading the same Intent object again yields no request, so one
        // event is not handed to the UI twice.
        value.removeExtra("fleet_shift_event")
        value.removeExtra("fleet_shift_action")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A valid request in the new intent replaces any request the UI has not yet cleared.
        readFleetIntent(intent)
    }

    /**
     * Captures snapshot and a new generation on the UI thread, then looks on io for the first
     * shift with no end time that is not paused. A found shift counts as none when the account
     * sync store is locked, and any exception also yields null, which stops the route. The result
     * is applied only if the activity is alive, no newer call started and snapshot is still equal
     * to the captured value.
     */
    private fun syncRoute(requestPermission: Boolean = false) {
        val current = snapshot
        val generation = ++routeCheck
        io.execute {
            val active = runCatching {
                val candidate = current?.shifts?.firstOrNull { it.endedAt == null && !it.paused }
                if (candidate != null && AccountSyncStore(database).locked()) null else candidate
            }.getOrNull()
            runOnUiThread {
                if (
                    !isDestroyed &&
                    generation == routeCheck &&
                    snapshot == current
                ) applyRoute(active, requestPermission)
            }
        }
    }

    /**
     * The prompt appears at most once per "route_permission" preferences file, because the asked
     * flag is written before launching. Later calls with requestPermission fall through to sync.
     * When the prompt is launched this returns without syncing, and the launcher callback syncs
     * afterwards.
     */
    private fun applyRoute(active: Shift?, requestPermission: Boolean) {
        if (active != null && foreground && requestPermission && !ShiftRouteService.hasPermission(this)) {
            val preferences = getSharedPreferences("route_permission", MODE_PRIVATE)
            if (!preferences.getBoolean("asked", false)) {
                preferences.edit().putBoolean("asked", true).apply()
                routePermission.launch(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                )
                return
            }
        }
        // With no active shift the service is always synced with null, even in the background. An
        // active shift is pushed only while the screen is visible. Example: foreground false with
        // an active shift changes nothing.
        if (active == null || foreground) ShiftRouteService.sync(this, active?.id)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before readFleetIntent and load because both paths reach the database or the
        // lazy runtime.
        database = ProductDatabase(applicationContext)
        readFleetIntent(intent)
        // The first snapshot arrives asynchronously. Until then busy is true and the UI shows
        // ProductLoading.
        load()
        setContent {
            // Collected as Compose state so the permission dialog and the hint gate below
            // recompose when a warning is posted or dismissed.
            val pendingWarning by RoutePermissionWarning.pending.collectAsState()
            AzimuthTheme {
            // Hints are enabled only while visible, with no error alert and no pending route
            // warning, so they never compete with either dialog.
            ProvideContextualHints(foreground && error == null && pendingWarning == null) {
                val loaded = snapshot
                // Passing load lets the user retry after a failed first read, since snapshot stays
                // null when performResult fails.
                if (loaded == null) ProductLoading(busy, ::load)
                else PilotGate(
                    connectionConfigured = loaded.config != null
                ) {
                    // AccountGate also gets load as its reload action, so it refreshes through the
                    // same busy-guarded path as every write.
                    AccountGate(
                        state = loaded,
                        visible = foreground,
                        reload = ::load
                    ) {
                        // Each control lambda unwraps loaded.unified with requireNotNull inside
                        // the perform block. On a snapshot without a unified document, that throws
                        // IllegalArgumentException on io, and performResult shows its message.
                        // startOrders passes both requestedAt, taken on the UI thread at the tap,
                        // and a second time taken when io runs.
                        CompositionLocalProvider(
                            LocalOrderState provides loaded,
                            LocalUnifiedControl provides UnifiedControl(
                                state = loaded,
                                dismiss = { id -> perform({ unifiedChange(requireNotNull(loaded.unified)) { value, _ -> UnifiedInteraction.dismiss(value, id) } }) },
                                cancel = { id -> perform({ unifiedRuntime.cancel(requireNotNull(loaded.unified), id, System.currentTimeMillis()) }) },
                                restore = { id, kept -> perform({ unifiedRuntime.restore(requireNotNull(loaded.unified), id, kept, System.currentTimeMillis()) }) },
                                fallback = { id, order, done -> perform({ unifiedRuntime.fallback(requireNotNull(loaded.unified), id, order, System.currentTimeMillis()) }, done) },
                                hint = { event, kind -> confirmFleetHint(event, kind) },
                                edit = { shift, orders, done ->
                                    perform({
                                        unifiedRuntime.edit(
                                            requireNotNull(loaded.unified), shift, orders, System.currentTimeMillis())
                                    }, done)
                                },
                                startOrders = { start, at, done ->
                                    val requestedAt = System.currentTimeMillis()
                                    perform({ unifiedRuntime.startOrders(requireNotNull(loaded.unified), start, at, System.currentTimeMillis(), requestedAt) }, {
                                        // done runs first and then syncRoute(true), which may show
                                        // the one-time location prompt now that a running shift
                                        // can exist.
                                        done()
                                        syncRoute(true)
                                    })
                                },
                            ),
                        ) {
                            // Callbacks are passed by position. Each write checks loaded, the
                            // snapshot this composition was built from, so a tap is judged against
                            // the data the user saw, not any newer snapshot.
                            ProductApp(
                                loaded,
                                busy,
                                foreground,
                                { config, done ->
                                    perform({ database.saveSettings(config, System.currentTimeMillis()) }, done)
                                },
                                { shift, done ->
                                    val unified = loaded.unified
                                    // Three start paths. With neither a unified document nor a day
                                    // book, it uses startLegacy. With a unified document, it uses
                                    // the server-checked performUnifiedAction. With only a day
                                    // book, it uses a plain perform.
                                    when {
                                        // Null means no fleet event id. The fleet callback further
                                        // down passes the event id instead.
                                        unified == null && loaded.dayBook == null -> startLegacy(loaded, shift, null) {
                                            done()
                                            syncRoute(true)
                                        }
                                        // performUnifiedAction re-reads the document under the
                                        // sync lock and passes it as fresh, so the command is
                                        // built from stored data, with at being the time the
                                        // action began.
                                        unified != null -> performUnifiedAction(unified, "start", shift.id, { fresh, at, _ ->
                                            unifiedRuntime.command(
                                                fresh,
                                                UnifiedInteraction.command(fresh, "start", shift.id, at, shift.startOdometer),
                                                System.currentTimeMillis(),
                                            )
                                        }) {
                                            done()
                                            syncRoute(true)
                                        }
                                        else -> perform({
                                            val current = loaded.unified
                                            if (current != null) {
                                                unifiedRuntime.command(
                                                    current,
                                                    UnifiedInteraction.command(
                                                        current, "start", shift.id, System.currentTimeMillis(), shift.startOdometer
                                                    ),
                                                    System.currentTimeMillis(),
                                                )
                                                return@perform
                                            }
                                            // With a session, FleetShiftStore.requireMode checks
                                            // the shift's standalone flag against the account.
                                            // Without one, only a standalone shift may start, and
                                            // anything else fails with the stale-data message
                                            // shown in the alert.
                                            val session = accountSession(applicationContext)
                                            if (session != null) FleetShiftStore(database).requireMode(session, shift.standalone)
                                            else require(shift.standalone) { "Данные изменились. Откройте смену заново" }
                                            // Re-reads the database on io to choose the path. A
                                            // day book gets saveDayShift with no previous copy,
                                            // and otherwise the shift is inserted with saveShift.
                                            if (database.load().dayBook != null) database.saveDayShift(shift, null, System.currentTimeMillis())
                                            else database.saveShift(shift)
                                        }) {
                                            done()
                                            syncRoute(true)
                                        }
                                    }
                                },
                                { shift, done ->
                                    val stored = snapshot?.shifts?.firstOrNull { it.id == shift.id }
                                    val unified = loaded.unified
                                    // A change that only toggles the pause goes through the shift command flow.
                                    if (
                                        unified != null && stored != null && stored.endedAt == null &&
                                        stored.pauses != shift.pauses &&
                                        shift.copy(pauses = stored.pauses) == stored
                                    ) {
                                        // The command mirrors the stored state. A stored paused
                                        // shift gets "resume" and any other gets "pause". Example:
                                        // stored.paused true plus an edited pauses list yields
                                        // "resume".
                                        val kind = if (stored.paused) "resume" else "pause"
                                        performUnifiedAction(unified, kind, shift.id, { fresh, at, orders ->
                                            val current = UnifiedPresentation.snapshot(fresh).shifts.single { it.id == shift.id }
                                            require(current == stored) { "Данные изменились. Откройте смену заново" }
                                            unifiedRuntime.command(
                                                fresh,
                                                UnifiedInteraction.command(fresh, kind, shift.id, at, observedOrderIds = orders),
                                                System.currentTimeMillis(),
                                            )
                                        }) {
                                            done()
                                            syncRoute(true)
                                        }
                                    } else perform({
                                        val current = loaded.unified
                                        if (current != null) {
                                            // Shifts still in the legacy part of the snapshot
                                            // change through UnifiedLegacyChanges. Others use
                                            // updateShift with stored as the expected old value,
                                            // and requireNotNull fails when the shift was not in
                                            // the snapshot.
                                            if (loaded.legacy?.shifts?.any { it.id == shift.id } == true) {
                                                unifiedChange(current) { value, at -> UnifiedLegacyChanges.update(value, shift, at) }
                                                return@perform
                                            }
                                            unifiedRuntime.updateShift(current, requireNotNull(stored), shift, System.currentTimeMillis())
                                            return@perform
                                        }
                                        // Optimistic check: the current database row must equal
                                        // the snapshot copy, and both are null when the shift is
                                        // absent. The second load then picks the day-book save or
                                        // a plain update.
                                        require(database.load().shifts.firstOrNull { it.id == shift.id } == stored) {
                                            "Данные изменились. Откройте смену заново"
                                        }
                                        if (database.load().dayBook != null) database.saveDayShift(shift, stored, System.currentTimeMillis())
                                        else database.updateShift(shift)
                                    }) {
                                        done()
                                        syncRoute(true)
                                    }
                                },
                                { message -> error = message },
                                { startActivity(Intent(this@AzimuthActivity, UpdateActivity::class.java)) },
                                // Incoming orders are ignored here.
                                { _, _ -> },
                                { preview, done -> perform({ database.applyShiftUpdates(preview) }, done) },
                                { key, value -> queueDraft(key, value) },
                                { shiftId, expense, key, done ->
                                    perform({
                                        val unified = loaded.unified
                                        // The caller's key becomes the unifiedChange clear set on
                                        // the unified path and is passed to saveExpense otherwise,
                                        // so both paths receive it.
                                        if (unified != null) unifiedChange(unified, setOf(key)) { value, at ->
                                            UnifiedLegacyChanges.expense(value, shiftId, expense, at)
                                        } else database.saveExpense(shiftId, expense, key)
                                    }, done)
                                },
                                { correction, key, done ->
                                    perform({
                                        val unified = loaded.unified
                                        if (unified != null) unifiedChange(unified, setOf(key)) { value, at ->
                                            UnifiedLegacyChanges.change(value, at) { EnergyCorrections.apply(it, correction) }
                                        } else database.correctEnergy(correction, key)
                                    }, done)
                                },
                                { odometer, done -> perform({ database.recordMaintenance(odometer) }, done) },
                                { preview, key, done ->
                                    perform({
                                        val unified = loaded.unified
                                        if (unified != null) unifiedChange(unified, setOf(key)) { value, at ->
                                            UnifiedLegacyChanges.change(value, at) {
                                                // MaintenanceFund.apply returns a whole shift list
                                                // that replaces the one in the state.
                                                it.copy(shifts = MaintenanceFund.apply(it, preview))
                                            }
                                        } else database.payMaintenance(preview, key)
                                    }, done)
                                },
                                { preview, done ->
                                    perform({
                                        val unified = loaded.unified
                                        if (unified != null) unifiedChange(unified) { value, at ->
                                            UnifiedLegacyChanges.change(value, at) { state ->
                                                val corrected = InsuranceLedger.apply(state, preview)
                                                // InsuranceLedger.apply returns one corrected shift.
                                                // It replaces the shift with the same id, and every
                                                // other shift is kept.
                                                state.copy(shifts = state.shifts.map { if (it.id == corrected.id) corrected else it })
                                            }
                                        } else database.correctInsurance(preview)
                                    }, done)
                                },
                                { category, previous, key, done ->
                                    perform({
                                        val unified = loaded.unified
                                        // The key may be null here. setOfNotNull then gives an
                                        // empty clear set instead of a set holding null.
                                        if (unified != null) unifiedChange(unified, setOfNotNull(key)) { value, _ ->
                                            UnifiedUserChanges.category(value, category, previous)
                                        } else database.saveCategory(category, previous, key)
                                    }, done)
                                },
                                { notice, done -> perform({ database.readNotice(notice, System.currentTimeMillis()) }, done) },
                                { preview, key, done ->
                                    perform({
                                        val unified = loaded.unified
                                        if (unified != null) unifiedChange(unified, setOf(key)) { value, at ->
                                            UnifiedLegacyChanges.assignment(value, preview, at)
                                        } else database.applyAssignment(preview, key)
                                    }, done)
                                },
                                { op, entry, key, done ->
                                    perform({ database.saveOutside(op, entry, key, System.currentTimeMillis()) }, done)
                                },
                                // Outside operations are ignored here.
                                { _, _ -> },
                                { entry, done -> perform({ database.applyOutside(entry) }, done) },
                                { shift, done ->
                                    perform({
                                        val unified = loaded.unified
                                        // The clear set is "finish:" plus the shift id. Legacy
                                        // shifts are removed through UnifiedLegacyChanges. Others
                                        // use deleteClosed with the revision read from the same
                                        // value being changed, so the revision matches that
                                        // document.
                                        if (unified != null) unifiedChange(unified, setOf("finish:" + shift.id)) { value, at ->
                                            if (loaded.legacy?.shifts?.any { it.id == shift.id } == true) {
                                                UnifiedLegacyChanges.delete(value, shift, at)
                                            } else UnifiedShiftActions.deleteClosed(
                                                value, shift.id, UnifiedInteraction.revision(value, shift.id), at
                                            )
                                        } else database.deleteShift(shift)
                                    }, done)
                                },
                                { startActivity(Intent(this@AzimuthActivity, RadarActivity::class.java)) },
                                { shiftId, income, id, key, done ->
                                    perform({
                                        // Same split as expenses: the key is the clear set on the
                                        // unified path and is passed to saveIncome otherwise.
                                        val unified = loaded.unified
                                        if (unified != null) unifiedChange(unified, setOf(key)) { value, at ->
                                            UnifiedLegacyChanges.income(value, shiftId, income, id, at)
                                        } else database.saveIncome(shiftId, income, id, key)
                                    }, done)
                                },
                                fleetRequest,
                                { fleetRequest = null },
                                { id, action, shift, done ->
                                    val session = accountSession(this@AzimuthActivity)
                                    val stored = snapshot?.shifts?.firstOrNull { it.id == shift?.id }
                                    // A start with neither a unified document nor a day book goes
                                    // through startLegacy with the fleet event id. All other
                                    // actions use FleetShiftStore.act.
                                    if (action == "start" && shift != null && loaded.unified == null && loaded.dayBook == null) {
                                        startLegacy(loaded, shift, id) {
                                            FleetShiftNotifications.cancel(this@AzimuthActivity)
                                            done()
                                            syncRoute(true)
                                        }
                                    } else perform({
                                        // Dismiss returns early without saving a shift, and
                                        // runCatching means any failure still ends in done and
                                        // route sync.
                                        if (action == "dismiss") {
                                            // Dismissal is best effort; failures are ignored.
                                            if (session != null) runCatching {
                                                FleetShiftStore(database).act(session, id, action, System.currentTimeMillis(), {
                                                    accountSession(this@AzimuthActivity)?.token == session.token
                                                }) {}
                                            }
                                            return@perform
                                        }
                                        // Every action except dismiss needs a session. Without
                                        // one, requireNotNull throws IllegalArgumentException and
                                        // its message appears in the alert.
                                        requireNotNull(session)
                                        // The first lambda reports whether the session still has
                                        // the token captured at tap time. The trailing block holds
                                        // the local shift save.
                                        FleetShiftStore(database).act(session, id, action, System.currentTimeMillis(), {
                                            accountSession(this@AzimuthActivity)?.token == session.token
                                        }) {
                                            if (shift != null) {
                                                // A start saves a new shift. Other actions overwrite
                                                // the shift only if the stored copy still matches
                                                // the snapshot; a day book checks and saves it itself.
                                                if (database.load().dayBook != null) database.saveDayShift(shift, stored, System.currentTimeMillis())
                                                else if (action != "start") {
                                                    require(database.load().shifts.firstOrNull { it.id == shift.id } == stored) {
                                                        "Данные изменились. Откройте смену заново"
                                                    }
                                                    database.updateShift(shift)
                                                } else database.saveShift(shift)
                                            }
                                        }
                                    }) {
                                        // Runs only on success: notifications are cleared, the
                                        // caller is told, and the route is resynced with a
                                        // possible permission prompt.
                                        FleetShiftNotifications.cancel(this@AzimuthActivity)
                                        done()
                                        syncRoute(true)
                                    }
                                },
                                { config, terms, done ->
                                    perform({
                                        val unified = loaded.unified
                                        // Without a unified document, a missing stored config
                                        // creates a day profile, and an existing one updates the
                                        // settings.
                                        if (unified != null) unifiedChange(unified, setOf("day-settings", "config")) { value, at ->
                                            UnifiedUserChanges.settings(value, config, terms, at)
                                        } else if (database.load().config == null) database.createDayProfile(config, terms)
                                        else database.saveDaySettings(config, terms, System.currentTimeMillis())
                                    }, done)
                                },
                                { previous, record, done ->
                                    perform({
                                        val unified = loaded.unified
                                        // The clear key is "day-income:" plus the record's day.
                                        // Example: day 2024-05-01 gives "day-income:2024-05-01".
                                        if (unified != null) unifiedChange(unified, setOf("day-income:" + record.day)) { value, at ->
                                            UnifiedUserChanges.saveRecord(value, previous, record, at)
                                        } else database.saveDayRecord(previous, record, System.currentTimeMillis())
                                    }, done)
                                },
                                { expected, mileage, records, done ->
                                    perform({
                                        val unified = loaded.unified
                                        if (unified != null) unifiedChange(unified) { value, at ->
                                            UnifiedUserChanges.mileage(value, expected, mileage, records, at)
                                        } else database.saveDayReview(expected, mileage, records, System.currentTimeMillis())
                                    }, done)
                                },
                                { completion, done ->
                                    val unified = loaded.unified
                                    // Finishing goes through performUnifiedAction with the
                                    // expected shift's id. That applies the current-order check
                                    // reserved for pause and finish.
                                    if (unified != null) performUnifiedAction(unified, "finish", completion.expected.id, { fresh, at, orders ->
                                        unifiedRuntime.completeForm(fresh, completion, System.currentTimeMillis(), at, orders)
                                    }, done)
                                    else perform({ database.completeDay(completion, System.currentTimeMillis()) }, done)
                                },
                                { status, done ->
                                    perform({
                                        val unified = loaded.unified
                                        if (unified != null) unifiedChange(unified) { value, _ ->
                                            UnifiedUserChanges.taxStatus(value, status)
                                        } else database.saveTaxStatus(status)
                                    }, done)
                                },
                                { shift, done ->
                                    perform({
                                        val unified = loaded.unified
                                        // Only legacy shifts inside a unified document take the
                                        // unified path, with the extra true flag. Every other
                                        // shift, including non-legacy unified ones, is written
                                        // with database.updateShift.
                                        if (unified != null && loaded.legacy?.shifts?.any { it.id == shift.id } == true) {
                                            unifiedChange(unified) { value, at -> UnifiedLegacyChanges.update(value, shift, at, true) }
                                            return@perform
                                        }
                                        database.updateShift(shift)
                                    }, done)
                                },
                            )
                        }
                        // Draws nothing more when no warning is pending. The dialog sits inside
                        // AccountGate after ProductApp.
                        val warning = pendingWarning ?: return@AccountGate
                        // Hidden in the background or behind an error alert. The warning stays
                        // pending, so the dialog reappears once both clear.
                        if (foreground && error == null) RoutePermissionDialog(
                            dismiss = { RoutePermissionWarning.dismiss(this@AzimuthActivity, warning) },
                            settings = {
                                runCatching {
                                    // The warning is dismissed only if the settings screen
                                    // launched. A failed launch leaves it pending for the next
                                    // composition.
                                    startActivity(RoutePermissionWarning.settingsIntent(this@AzimuthActivity))
                                }.onSuccess {
                                    RoutePermissionWarning.dismiss(this@AzimuthActivity, warning)
                                }
                            },
                        )
                    }
                }
                // Drawn last so it appears over the product screen. Either way of closing it
                // clears error.
                error?.let {
                    AppAlertDialog(
                        onDismissRequest = { error = null },
                        confirmButton = {
                            TextButton(onClick = { error = null }) {
                                Text("ОК")
                            }
                        },
                        title = { Text("Ошибка") },
                        text = { Text(it) }
                    )
                }
            }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // These flags are shared with the notification and warning objects, and both are read
        // elsewhere to decide whether to act while the screen is visible.
        foreground = true
        FleetShiftNotifications.foreground = true
        // Pending fleet-shift notifications are cleared whenever the screen becomes visible.
        FleetShiftNotifications.cancel(this)
        RoutePermissionWarning.foreground = true
        // Resyncs the route without a prompt, and only once data exists. Before the first load,
        // performResult's own syncRoute handles it.
        if (snapshot != null) syncRoute()
    }

    override fun onResume() {
        super.onResume()
        // Skipped on the first resume because onCreate's load is already running. Later resumes
        // reload, and a resume during a save is dropped by the busy guard.
        if (snapshot != null) load()
    }

    override fun onStop() {
        // Flags are cleared before super so notification code sees the screen as hidden. The
        // refresh is queued on io behind any pending database work.
        foreground = false
        FleetShiftNotifications.foreground = false
        io.execute { FleetShiftNotifications.refresh(applicationContext) }
        RoutePermissionWarning.foreground = false
        super.onStop()
    }

    /**
     * The operation only prunes backups. The snapshot itself comes from perform's refresh and
     * loadForUi.
     */
    private fun load() = perform({
        UnifiedClient.pruneAccountingBackups(applicationContext)
    })

    /**
     * Calls performResult directly, so the legacy start and reload skip perform's transaction
     * wrapper. now is taken at the tap.
     */
    private fun startLegacy(expected: ProductSnapshot, shift: Shift, current: String?, done: () -> Unit) {
        val now = System.currentTimeMillis()
        performResult({
            UnifiedClient.startLegacy(applicationContext, database, expected, shift, now, current)
            database.loadForUi(installation)
        }, done)
    }

    /**
     * Does nothing without a session or a stored unified document. The event must still be the
     * pending one with this id when the UI thread runs. The command is built only to read its
     * current order id, and a failure there shows its message without writing anything.
     */
    private fun confirmFleetHint(id: String, action: String) {
        val account = accountSession(this) ?: return
        val now = System.currentTimeMillis()
        // Storage is read on the io thread; the command is built and sent from the UI thread.
        io.execute {
            // The sync generation is read before the document and passed to FleetPauseAction with
            // them.
            val generation = AccountSyncStore(database).state().generation
            val unified = UnifiedAccountStorage(database).read() ?: return@execute
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // pending is evaluated at the tap time captured above, not at the later moment
                // this block runs.
                val event = UnifiedInteraction.pending(unified, now)?.takeIf { it.id("id") == id } ?: return@runOnUiThread
                val current = runCatching {
                    listOf(UnifiedInteraction.command(unified, action, event.id("shiftId"), now).currentOrderId)
                        .filterNotNull()
                }.getOrElse {
                    error = it.message
                    return@runOnUiThread
                }
                // Goes through performResult, so a hint confirmed while another write is busy is
                // silently dropped.
                performResult({
                    val unavailable = FleetPauseAction.apply(
                        database = database,
                        api = HttpAccountSyncApi(
                            base = "https://cloud-api.fleet.example",
                            loopback = false,
                            context = this,
                        ),
                        installation = installation,
                        id = id,
                        kind = action,
                        observedOrderIds = current,
                        generation = generation,
                        fingerprint = AccountSnapshot.digest(account.token),
                        clickedAt = now,
                        session = { accountSession(this) },
                    )
                    // A true result means no current order could be determined. The exception type
                    // makes performResult show this message as written.
                    if (unavailable) throw IllegalArgumentException(
                        "Не удалось определить текущий заказ. Обновите данные парка"
                    )
                    database.loadForUi(installation)
                })
            }
        }
    }

    /**
     * All checks and the write run under AccountSyncEngine.lock on io. Any mismatch aborts with
     * IllegalArgumentException so the user sees the message. operation receives the re-read
     * document, the start time and the observed order ids.
     */
    private fun performUnifiedAction(
        expected: UnifiedSnapshot,
        action: String,
        shiftId: String,
        operation: (UnifiedSnapshot, Long, List<String>) -> Unit,
        done: () -> Unit = {},
    ) {
        val now = System.currentTimeMillis()
        performResult({
            synchronized(AccountSyncEngine.lock) {
            // Any change to the stored document since the UI snapshot aborts before anything else
            // runs.
            if (UnifiedAccountStorage(database).read() != expected) {
                throw IllegalArgumentException("Данные изменились. Откройте смену заново")
            }
            // Order ids are collected only for pause or finish when nothing is waiting for that
            // shift, so the list has zero or one element.
            val current = if (
                action in setOf("pause", "finish") &&
                UnifiedInteraction.waiting(expected, shiftId) == null
            ) {
                listOf(
                    UnifiedInteraction.command(expected, action, shiftId, now).currentOrderId
                ).filterNotNull()
            } else emptyList()
            val account = accountSession(this)
            // The server is consulted only with a session and a park binding in force at now,
            // taken from the day book's periods.
            if (account != null) {
                val parkId = UnifiedPeriods(expected.toJson().getJSONObject("dayBook")).at(now)?.bindingId
                if (parkId != null) {
                    val api = HttpAccountSyncApi("https://cloud-api.fleet.example", false, context = this)
                    // currentSession returns null once the token changes, so the engine stops
                    // treating the old account as current.
                    val sync = AccountSyncEngine(
                        database,
                        api,
                        installation,
                        currentSession = {
                            accountSession(this)?.takeIf { it.token == account.token }
                        },
                    ).run()
                    // Only "saved" and "error" let the action continue, so a failed sync does not
                    // block it but any other outcome does.
                    if (sync.screen !in setOf("saved", "error")) {
                        throw IllegalArgumentException(
                            "Данные изменились. Откройте смену заново"
                        )
                    }
                    // Profile errors other than the four listed AuthFailure codes become null and
                    // the action continues without live data. Those four are rethrown to
                    // performResult.
                    val live = try {
                        api.parkProfile(account.token)
                    } catch (e: Exception) {
                        if ((e as? AuthFailure)?.code in setOf(
                                "unauthorized", "reauth_required", "writer_revoked",
                                "account_deleted")
                        ) {
                            throw e
                        }
                        null
                    }
                    // Re-checked after the network calls, because the account may have been
                    // switched while they ran.
                    val stillOwner = accountSession(this)?.token == account.token
                    val ownerMoved = !stillOwner
                    if (ownerMoved) {
                        throw IllegalArgumentException(
                            "Данные изменились. Откройте смену заново"
                        )
                    }
                    if (live != null) {
                        // The trailing check makes the profile write fail if the session changed
                        // in the meantime.
                        unifiedRuntime.receiveProfile(live, account.userId, System.currentTimeMillis()) {
                            require(accountSession(this)?.token == account.token)
                        }
                    }
                    if (
                        action in setOf("pause", "finish") &&
                        UnifiedInteraction.waiting(expected, shiftId) == null
                    ) {
                        // When the park reports the driver in an order, the command is rebuilt
                        // from the document as it stands after sync and profile. Example: status
                        // "in_order_busy" with no resolvable current order aborts.
                        val warehouse = live?.optJSONObject("profile")?.optString("status")
                        if (warehouse in setOf("in_order_free", "in_order_busy")) {
                            val servedSnapshot = requireNotNull(UnifiedAccountStorage(database).read())
                            val servedCurrent = UnifiedInteraction.command(
                                servedSnapshot,
                                action,
                                shiftId,
                                now,
                                observedOrderIds = current
                            ).currentOrderId
                            if (servedCurrent == null)
                                throw IllegalArgumentException(
                                    "Не удалось определить текущий заказ. Обновите данные парка"
                                )
                        }
                    }
                }
            }
            // Re-read because sync and profile updates may have changed the document since the
            // expected check.
            operation(requireNotNull(UnifiedAccountStorage(database).read()), now, current)
            unifiedRuntime.refresh(System.currentTimeMillis())
            database.loadForUi(installation)
            }
        }, done)
    }

    /**
     * With a unified document, the operation, refresh and reload share one AccountSyncStore
     * transaction. Otherwise the database's mutateAndRefresh runs the operation.
     */
    private fun perform(operation: () -> Unit, done: () -> Unit = {}) = performResult({
        if (UnifiedAccountStorage(database).hasDocument()) AccountSyncStore(database).transaction {
            operation()
            unifiedRuntime.refresh(System.currentTimeMillis())
            database.loadForUi(installation)
        } else database.mutateAndRefresh(System.currentTimeMillis(), operation)
    }, done)

    private fun performResult(operation: () -> ProductSnapshot, done: () -> Unit = {}) {
        // Returns without running done or showing an error, so the caller is not told the request
        // was dropped.
        if (busy) return
        busy = true
        io.execute {
            val result = runCatching {
                val loaded = operation()
                if (loaded.unified != null) DayAccounting.calculate(loaded, System.currentTimeMillis())
                val accountState = AccountSyncStore(database).state(false)
                // Sync is scheduled only for an owned, unlocked account whose local state differs
                // from the acknowledged one.
                if (accountState.owner != null && !accountState.locked &&
                    accountState.local != accountState.acknowledged) {
                    AccountSyncJob.schedule(this)
                }
                loaded
            }
            // Route cleanup is best effort and never affects the result.
            result.onSuccess { value ->
                runCatching {
                    // Deletes stored routes for shifts no longer in the snapshot. This runs before
                    // the UI update.
                    RouteStore(applicationContext).use {
                        it.removeMissing(value.shifts.map(Shift::id).toSet())
                    }
                }
            }
            runOnUiThread {
                // A destroyed activity is left untouched, so done and syncRoute never run for it.
                if (isDestroyed) return@runOnUiThread
                busy = false
                // Order matters: syncRoute must capture the new snapshot before done triggers any
                // follow-up action.
                result.onSuccess { snapshot = it; syncRoute(); done() }
                result.exceptionOrNull()?.let {
                    // Messages of IllegalArgumentException, including every stale-data check
                    // above, are shown as written. Any other failure gets one fixed message.
                    error = if (it is IllegalArgumentException) it.message else
                        "Не удалось сохранить или прочитать данные. Повторите действие; сохранённая история не очищалась."
                }
            }
        }
    }

    /**
     * Dropped while a write is busy. On success the draft map is patched locally without a reload,
     * and a null value removes the key. Example: key "note" with null gives drafts - "note".
     */
    private fun queueDraft(key: String, value: String?) {
        if (busy) return
        io.execute {
            val result = runCatching { database.saveDraft(key, value) }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // A changed snapshot makes any in-flight syncRoute see a different value and skip
                // applying its result.
                if (result.isSuccess) snapshot = snapshot?.copy(
                    drafts = if (value == null) snapshot!!.drafts - key
                    else snapshot!!.drafts + (key to value)
                )
                // A failure only sets the alert, and the snapshot keeps its previous drafts.
                if (result.isFailure)
                    error =
                        "Не удалось сохранить черновик. Введённые поля остаются на экране."
            }
        }
    }

    override fun onDestroy() {
        // The close is queued behind pending database tasks. shutdown lets queued tasks finish but
        // accepts no new ones.
        io.execute { database.close() }
        io.shutdown()
        super.onDestroy()
    }
}
