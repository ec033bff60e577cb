/*
 * Decides whether the product content or a full-screen account sync screen is shown, and runs sync
 * rounds in the background. AccountGate holds the sync status, an overlay screen name and a
 * running flag; attempt launches one round on the IO dispatcher and writes the returned SyncStatus
 * back, which recomposes the gate. Two effects start rounds: one shortly after any snapshot or
 * visibility change, one on a repeating timer, and both skip rounds until retryAt has passed. When
 * no blocking screen applies, the status is published through LocalSyncProfile for AccountSyncCard
 * inside content; otherwise AccountSyncScreen renders the chosen screen by name and routes its
 * buttons back to the gate.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalvitra.driverassistant.BuildConfig
import ru.dalvitra.driverassistant.R
import ru.dalvitra.driverassistant.track.ShiftRouteService

// Any failure while syncing is reported as an error status instead of being thrown.
suspend fun accountSyncResult(context: Context?, consent: Boolean, hasCloudData: Boolean): SyncStatus =
    runCatching {
        // A null context fails here inside runCatching, so the caller gets the fallback status
        // instead of an exception: "error" when cloud data exists, otherwise "loaderror".
        val base = checkNotNull(context)
        // The database is opened for this round only and closed by use whether the round returns
        // or throws.
        ProductDatabase(base).use {
            val api = HttpAccountSyncApi("https://sync-api.example", BuildConfig.DEBUG)
            // The session lambda checks context again itself; the consent flag is passed straight
            // to run.
            AccountSyncEngine(it, api) { accountSession(checkNotNull(context)) }.run(consent)
        }
    }.getOrDefault(SyncStatus(if (hasCloudData) "error" else "loaderror"))

/**
 * Static local: AccountSyncCard reads the default SyncProfile() when composed outside AccountGate,
 * and a new value recomposes the whole provided subtree.
 */
val LocalSyncProfile = staticCompositionLocalOf { SyncProfile() }

/**
 * Formats epoch seconds in the device zone as day.month, hours:minutes; zero stands for never
 * saved and shows a dash.
 */
private fun syncTime(seconds: Long): String = when {
  seconds == 0L -> "—"
  else -> Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault())
    .format(DateTimeFormatter.ofPattern("dd.MM, HH:mm"))
}

@Composable
fun AccountGate(state: ProductSnapshot, visible: Boolean, reload: () -> Unit, content: @Composable () -> Unit) {
  // The application context is taken so that rounds launched from here do not keep the activity.
  val context = LocalContext.current.applicationContext
  val pilotSession = LocalPilotSession.current
  val owner = pilotSession.auth?.userId
  // Keyed on the user id, so another sign-in resets the status; it starts as loading only when a
  // session exists but no config is stored, otherwise as login.
  var status by remember(owner) {
    mutableStateOf(SyncStatus(if (state.config == null && pilotSession.auth != null) "loading" else "login"))
  }
  // Holds a screen the user opened on top of the status (bind, history, cancelled or conflict);
  // saveable, so it survives recreation.
  var overlay by rememberSaveable { mutableStateOf<String?>(null) }
  // Guards attempt against overlapping rounds; a call made while a round runs is dropped, not
  // queued.
  var running by remember { mutableStateOf(false) }
  // Elapsed-realtime moment before which automatic rounds are skipped; zero means no backoff.
  var retryAt by remember { mutableLongStateOf(0L) }
  val scope = rememberCoroutineScope()
  // Keeps the saved UI state of content under one key, so it is restored after a blocking screen
  // has replaced content and gone away.
  val holder = rememberSaveableStateHolder()
  // Read through a State, so the rounds of the periodic loop below, which keeps the attempt of its
  // first composition, see the config that a reload has brought.
  val hasLocal by rememberUpdatedState(state.config != null)

  // Starts one sync round unless another one is still running.
  fun attempt(consent: Boolean = false) {
    if (running || "https://sync.example".isBlank()) return
    running = true
    // Only a consent round, or one on a device with no local config, clears the overlay and shows
    // the loading screen; background rounds over local data leave the screen as it is.
    if (consent || !hasLocal) { overlay = null; status = SyncStatus("loading") }
    scope.launch {
      // hasLocal is read when the round starts, so the result is judged against the config present
      // at that moment.
      val result = withContext(Dispatchers.IO) { attemptAccountSync(context, consent, hasLocal) }
      status = result
      // Error screens set a backoff, e.g. retryAfter 30 at elapsed 100000 ms gives retryAt 130000;
      // any other result clears it to zero.
      retryAt = if (result.screen in listOf("error", "loaderror", "claimederror")) SystemClock.elapsedRealtime() + result.retryAfter * 1000 else 0L
      running = false
      // The overlay outranks the status in blockingScreen, so clearing it is what lets the
      // claimederror or conflict status screen appear.
      if (consent || result.screen in listOf("claimederror", "conflict")) overlay = null
      // A round that saved history onto an empty device, or a consent round that saved (it may
      // have turned the store into the account's format), needs a reload so the stored state
      // reaches this composable.
      if ((consent || !hasLocal) && result.screen == "saved") reload()
    }
  }

  // Restarts on any token, snapshot or visibility change, cancelling a pending delay, so a burst
  // of edits leads to one round 750 ms after the last change.
  LaunchedEffect(pilotSession.auth?.token, state.config, state.shifts, state.orders, state.categories, state.outside, visible) {
    if (visible && pilotSession.auth != null) {
      AccountSyncJob.schedule(context)
      delay(750L)
      if (SystemClock.elapsedRealtime() >= retryAt) attempt()
    }
  }
  // Keyed only on token and visibility, so snapshot changes do not restart the timer; the loop
  // ends when hidden or signed out.
  LaunchedEffect(pilotSession.auth?.token, visible) {
    while (visible && pilotSession.auth != null) {
      // Waits the server's retryAfter but at least 60 s: retryAfter 10 waits 60 s, 120 waits 120
      // s; status is read fresh on each pass.
      delay(maxOf(status.retryAfter, 60L) * 1000)
      if (SystemClock.elapsedRealtime() >= retryAt) attempt()
    }
  }
  // Re-read from the database whenever status, snapshot, user or running changes, because a round
  // can change the stored state; the read happens during composition.
  val local = remember(status, state, pilotSession.auth?.userId, running) {
    ProductDatabase(context).use { AccountSyncStore(it).state(false) }
  }
  // The device holds another user's history; this outranks every other screen below.
  val ownerMismatch = pilotSession.auth != null && local.owner != null && local.owner != pilotSession.auth?.userId
  // Runs each time locked turns true, not on every recomposition.
  LaunchedEffect(local.locked) {
    if (local.locked) ShiftRouteService.sync(context, null)
  }
  // Takes the first matching case in priority order; null lets content through. E.g. with local
  // config, no round running and status error, no case matches unless the store is locked, so
  // content shows with an error card.
  val blockingScreen = when {
    ownerMismatch -> "owner"
    running && status.screen == "loading" -> "loading"
    overlay != null -> overlay
    status.screen in listOf("phone", "claimederror", "conflict") -> status.screen
    // Without a local config there is nothing to show, so every status but local blocks, error and
    // loaderror included.
    !hasLocal && status.screen != "local" && pilotSession.auth != null -> status.screen
    local.locked -> status.screen
    else -> null
  }
  if (blockingScreen != null) {
    // Back from bind closes it and back from history returns to conflict; on the other screens
    // back is consumed and does nothing.
    BackHandler {
      if (blockingScreen == "bind") overlay = null else if (blockingScreen == "history") overlay = "conflict"
    }
    // The primary button opens history from conflict, starts a consent round from bind or phone
    // and reauthenticates from login or owner; the secondary closes bind or switches to cancelled.
    AccountSyncScreen(
      blockingScreen, state, status, pilotSession.phone,
      action = {
        when (blockingScreen) {
          "conflict" -> overlay = "history"
          "bind", "phone" -> attempt(true)
          "login", "owner" -> pilotSession.reauthenticate()
          "cancelled" -> { overlay = null; attempt() }
          "history" -> overlay = "conflict"
          else -> attempt()
        }
      },
      secondary = { if (blockingScreen == "bind") overlay = null else overlay = "cancelled" },
    )
  } else {
    // Checked only when composing, so going offline shows on the next recomposition.
    val offline = context.getSystemService(ConnectivityManager::class.java)?.activeNetwork == null
    val profileStatus = when {
      // A saved status while the local revision differs from the acknowledged one still has unsent
      // changes, so the card shows loading; an error with no active network shows as offline.
      status.screen == "saved" && local.local != local.acknowledged -> status.copy(screen = "loading")
      status.screen == "error" && offline -> status.copy(screen = "offline")
      else -> status
    }
    // The card button reauthenticates on login, otherwise opens the bind overlay, which
    // blockingScreen then shows in place of content.
    CompositionLocalProvider(LocalSyncProfile provides SyncProfile(profileStatus) {
      if (profileStatus.screen == "login") pilotSession.reauthenticate() else overlay = "bind"
    }) {
      holder.SaveableStateProvider("product") {
        content()
      }
    }
  }
}

/**
 * Title, body and detail are chosen separately from the published status; error and any unknown
 * screen fall to the server-unreachable texts, and loading hides body and detail.
 */
@Composable
fun AccountSyncCard() {
  val sync = LocalSyncProfile.current
  val status = sync.status
  val title = when (status.screen) {
    "local" -> "История только на этом телефоне"
    "offline" -> "Изменения сохранены на телефоне"
    "saved" -> "Сохранено в аккаунте"
    "login" -> "Нужно подтвердить вход"
    "loading" -> "Изменения сохранены на телефоне"
    else -> "Пока сохранено только на телефоне"
  }
  val body = when (status.screen) {
    "saved" -> syncTime(status.savedAt)
    "offline" -> "Ждём подключения к интернету"
    "login" -> "Изменения сохранены на телефоне"
    "local" -> "Ещё не привязана к аккаунту"
    "loading" -> ""
    else -> "Не удалось связаться с сервером"
  }
  Column(Modifier.fillMaxWidth().padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
    // The account hint is enabled only after an actual save, when savedAt is nonzero.
    HintTarget(ContextHint.ACCOUNT, enabled = status.screen == "saved" && status.savedAt > 0) {
      Row(
        Modifier.fillMaxWidth().background(cardColor, RoundedCornerShape(24.dp)).padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
      ) {
        Icon(
          painter = painterResource(R.drawable.az_sync_cloud),
          contentDescription = null,
          modifier = Modifier.size(24.dp),
          tint = accent,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
          Text(title, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
          if (body.isNotEmpty()) Text(body, color = muted, fontSize = 14.sp)
        }
      }
    }
    val detail = when (status.screen) {
      "local" -> "Сохрани её в аккаунте, чтобы перенести на другой телефон."
      "offline" -> "Отправим их в аккаунт автоматически, когда появится сеть. Можно продолжать смену."
      "saved" -> "Смены, расходы и автомобиль появятся после входа на другом телефоне."
      "login" -> "Войди в тот же аккаунт, чтобы возобновить сохранение."
      "loading" -> ""
      else -> "Повторим отправку автоматически. Смену можно продолжать."
    }
    if (detail.isNotEmpty()) Text(detail, color = muted, fontSize = 14.sp)
    // Only login and local get a button, both calling the action AccountGate provided.
    if (status.screen in listOf("login", "local")) SyncButton(if (status.screen == "login") "Подтвердить вход" else "Сохранить в аккаунте", sync.action, false)
    Text("Маршруты и черновики пока остаются только на этом телефоне.", color = muted, fontSize = 12.sp)
  }
}

/**
 * Secondary inverts the colours: card fill with white text instead of white fill with
 * card-coloured text.
 */
@Composable private fun SyncButton(text: String, action: () -> Unit, secondary: Boolean = false) {
  Button(
    action,
    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
    shape = RoundedCornerShape(20.dp),
    colors = ButtonDefaults.buttonColors(containerColor = if (secondary) cardColor else Color.White, contentColor = if (secondary) Color.White else cardColor),
    contentPadding = PaddingValues(16.dp)
  ) { Text(text, fontWeight = FontWeight.SemiBold, fontSize = 16.sp) }
}

@Composable private fun SyncPanel(content: @Composable ColumnScope.() -> Unit) {
  Column(Modifier.fillMaxWidth().background(cardColor, RoundedCornerShape(24.dp)).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start, content = content)
}

/**
 * Renders one blocking screen by name with buttons wired by AccountGate; the header gets action
 * for history, cancelled and conflict, secondary for bind, phone and loaderror, and null
 * elsewhere.
 */
@Composable
fun AccountSyncScreen(screen: String, state: ProductSnapshot, status: SyncStatus, phone: String, action: () -> Unit, secondary: () -> Unit) {
  Column(Modifier.fillMaxSize().background(background).safeDrawingPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    ScreenHeader(if (screen == "phone") "Новый телефон" else "Данные аккаунта", when (screen) { "history", "cancelled", "conflict" -> action; "bind", "phone", "loaderror" -> secondary; else -> null })
    Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
      val title = when (screen) {
        "bind" -> "Сохранить твою историю в аккаунте?"
        "phone" -> "Продолжить на этом телефоне?"
        "loading" -> if (state.config != null) "Сохраняем историю в аккаунте" else "Загружаем твою историю"
        "history" -> "История на этом телефоне"
        "claimederror" -> "Перенос ещё не завершён"
        "loaderror" -> "Не удалось загрузить историю"
        "cancelled" -> "Перенос отменён"
        "conflict" -> if (status.unsent) "Есть несохранённые изменения" else "История на этом телефоне"
        else -> "Нужно подтвердить вход"
      }
      // These four screens draw the title inside their panel instead, so it is skipped here.
      if (screen !in listOf("loading", "loaderror", "claimederror", "conflict")) Text(title, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 28.sp)
      when (screen) {
        "conflict" -> {
          SyncPanel {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 28.sp)
            if (status.unsent) Text("Ты продолжил работу на другом телефоне. Здесь остались изменения, которые не отправились.")
          }
          if (status.unsent) Text("Они сохранены на этом устройстве. Автоматически заменять ими историю аккаунта нельзя.", color = muted)
          Text("Можно посмотреть местную историю. Для продолжения учёта используй текущий рабочий телефон.", color = muted)
          SyncButton("Посмотреть местную историю", action, false)
        }
        "claimederror" -> {
          SyncPanel { Text(title, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 28.sp) }
          Text(if (state.config == null) "Проверь интернет и повтори загрузку. История в аккаунте сохранена; начинать пустую историю не нужно." else "Изменения сохранены на телефоне.", color = muted)
          SyncButton("Завершить перенос", action, false)
        }
        "bind" -> {
          Text("На этом телефоне — ${state.shifts.size} смен. Привяжем их к подтверждённому номеру:", color = muted)
          // Only the last two digits of the phone are shown; an empty phone shows none.
          Text("+7 ••• ••• •• ${phone.takeLast(2)}", fontWeight = FontWeight.SemiBold)
          SyncPanel {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
              Icon(painterResource(R.drawable.az_sync_cloud), null, tint = accent)
              Column { Text("Смены, расходы и автомобиль", fontWeight = FontWeight.SemiBold); Text("сохранятся в аккаунте", color = muted, fontSize = 14.sp) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
              Icon(painterResource(R.drawable.az_sync_phone_transfer), null, tint = accent)
              Column { Text("Этот телефон", fontWeight = FontWeight.SemiBold); Text("останется рабочим", color = muted, fontSize = 14.sp) }
            }
          }
          Text("Маршруты и черновики пока не переносятся.", color = muted)
          SyncButton("Привязать и сохранить", action, false); SyncButton("Позже", secondary, true)
        }
        "phone" -> {
          SyncPanel { Text("В аккаунте — ${status.shifts} смен"); HorizontalDivider(color = muted.copy(alpha = .2f)); Text("Последнее сохранение: ${syncTime(status.savedAt)}", color = muted, fontSize = 14.sp) }
          Text("История загрузится сюда. Новые изменения будут сохраняться с этого телефона.")
          Text("Если старый телефон доступен, сначала дождись на нём надписи «Сохранено в аккаунте».", color = muted)
          Text("Изменения, которые не успели отправиться, останутся только на старом телефоне. Маршруты и черновики не переносятся.", color = muted)
          SyncButton("Продолжить здесь", action, false); SyncButton("Отмена", secondary, true)
        }
        "loading" -> SyncPanel { Text(title, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 28.sp); Text(if (state.config != null) "Данные остаются на телефоне. Дождись подтверждения сохранения." else "Смены, расходы и автомобиль. Дождись завершения загрузки.", color = muted, fontSize = 14.sp) }
        "cancelled" -> { Text("Рабочий телефон не изменился. История аккаунта сохранена.", color = muted); SyncButton("Вернуться к переносу", action, false) }
        "history" -> {
          Text(if (status.unsent) "Только просмотр · есть несохранённые изменения" else "Только просмотр", color = muted)
          // Newest shifts first; startedAt is divided by 1000 because syncTime takes seconds.
          state.shifts.sortedByDescending { it.startedAt }.forEach { shift -> Column(Modifier.fillMaxWidth().background(cardColor, RoundedCornerShape(18.dp)).padding(16.dp)) { Text(syncTime(shift.startedAt / 1000)); Text(money(shift.cleanIncome()), fontWeight = FontWeight.Bold) } }
          Text("Эта история не заменяет данные аккаунта.", color = muted)
          SyncButton("Назад", action, true)
        }
        "loaderror" -> {
          SyncPanel { Text(title, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 28.sp); Text("Проверь интернет. Данные аккаунта и рабочий телефон не изменились. Создавать новую историю поверх них не будем.", color = muted, fontSize = 14.sp) }
          SyncButton("Повторить загрузку", action, false); SyncButton("Отмена", secondary, true)
        }
        else -> { Text(if (screen == "owner") "На этом устройстве сохранена история другого номера. Войди с прежним номером." else "Войди в тот же аккаунт, чтобы возобновить сохранение.", color = muted); SyncButton("Подтвердить вход", action, false) }
      }
    }
  }
}
