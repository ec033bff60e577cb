/*
 * Routes the app's top level on SmsAuthModel's state: sign-in until localAccess, the permissions
 * screen until notifyDone, then the content with a PilotSession built from the model's fields and
 * methods. The model lives in the activity's ViewModel store, and each resume refreshes the
 * session and restores a pending screen. An account deletion dialog can appear over any of these
 * stages; a local flag set by the session's deleteAccount and the model's deletionState decide
 * when. SignInScreen walks the welcome, phone and code steps from model.step, and ResendButton
 * counts down to the next allowed SMS.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.delay
import ru.dalvitra.driverassistant.auth.normalizePhone


/**
 * Shows the SMS sign-in until the phone has local access, then the permissions step until it is
 * done, then [content] with [LocalPilotSession]. [connectionConfigured] means local history exists,
 * which lets a signed phone in without a fresh code.
 */
@Composable
fun PilotGate(connectionConfigured: Boolean, content: @Composable () -> Unit) {
    // Requires a ComponentActivity as the composition's context, otherwise the cast throws; the
    // model gets the application context, which outlives the activity.
    val activity = LocalContext.current as ComponentActivity
    val context = activity.applicationContext
    // Kept by the activity's ViewModel store, so a code entry survives rotation.
    val model = remember(activity) {
        // The factory runs only when the store holds no SmsAuthModel yet; later calls return the
        // same instance, so the connectionConfigured passed here can go stale.
        ViewModelProvider(activity, viewModelFactory { initializer { SmsAuthModel(context, connectionConfigured) } })[SmsAuthModel::class.java]
    }
    // Written on every composition so the model always sees the current connectionConfigured, not
    // the one from when it was created.
    model.hasHistory = connectionConfigured
    val owner = LocalLifecycleOwner.current
    // Back in the foreground the session is checked again and an interrupted code entry reopens.
    DisposableEffect(owner, model) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                model.refresh()
                model.recoverPendingScreen()
            }
        }
        owner.lifecycle.addObserver(observer)
        // PilotGateDispose's result is what Compose runs when the owner or model changes or the
        // gate leaves composition.
        PilotGateDispose(owner, observer)
    }
    // A plain remember, so this flag does not survive rotation, while the model's deletionState
    // does.
    var deleting by remember { mutableStateOf(false) }
    when {
        // The checks run in this order, so the permissions step is never shown before sign-in and
        // the content never before both.
        !model.localAccess -> SignInScreen(model)
        // finishPermissions is passed as back, so leaving the permissions screen by either route
        // ends the step.
        !model.notifyDone -> PermissionsScreen(model::finishPermissions)
        else -> CompositionLocalProvider(
            LocalPilotSession provides PilotSession(
                phone = model.phone,
                connected = model.connected,
                setConnected = model::setConnected,
                logout = model::logout,
                setupBack = model::setupBack,
                verified = model.verified,
                auth = model.syncSession(),
                reauthenticate = model::reauthenticate,
                deleteAccount = { deleting = true },
                refreshAuth = model::refresh,
                authBusy = model.busy,
            ),
            content = content,
        )
    }
    val deletion = model.deletionState
    // Both the local flag and the model's state are cleared, since either one alone keeps the
    // dialog open.
    val closeDeletion = { deleting = false; model.closeDeletion() }
    // Refused for an open shift, the dialog's "Вернуться к смене" closes it.
    if (deleting || deletion != null) AccountDeletionDialog(
        state = deletion ?: "confirm",
        dismiss = closeDeletion,
        confirm = if (deletion == "active") closeDeletion else model::deleteAccount,
        done = { clearAppData(context) },
    )
}

@Composable
private fun SignInScreen(model: SmsAuthModel) {
    Column(
        Modifier.fillMaxSize().background(background).systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The back icon is hidden on the welcome step and disabled while a request runs.
        if (model.step != "welcome") IconButton(model::back, enabled = !model.busy, content = ComposableSingletonsPilotProfile.pilotBackIcon)
        // Any step other than welcome or phone shows the code entry.
        when (model.step) {
            "welcome" -> {
                Spacer(Modifier.weight(1f))
                Text("Азимут", fontSize = 34.sp, fontWeight = FontWeight.Bold)
                Text("Учёт смен, заработка и расходов водителя такси. Войди по номеру телефона, чтобы сохранить историю в аккаунте.", color = muted, fontSize = 16.sp)
                AzimuthButton("Войти по номеру телефона", model::start, Modifier.fillMaxWidth())
            }
            "phone" -> {
                Text("Номер телефона", fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text("Пришлём SMS с кодом для входа.", color = muted, fontSize = 16.sp)
                DesignField("Телефон", model.phone, model::changePhone, Modifier.fillMaxWidth(), enabled = !model.busy, placeholder = "+7 900 000-00-00", keyboard = KeyboardType.Phone, errorText = model.error, groupDigits = false)
                // The button stays disabled until normalizePhone accepts the typed number.
                AzimuthButton("Получить код", { model.request() }, Modifier.fillMaxWidth(), enabled = !model.busy && normalizePhone(model.phone) != null)
            }
            else -> {
                Text("Код из SMS", fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text("Отправили на ${model.phone}", color = muted, fontSize = 16.sp)
                DesignField("Код", model.code, model::changeCode, Modifier.fillMaxWidth(), enabled = !model.busy, keyboard = KeyboardType.NumberPassword, errorText = model.error, groupDigits = false)
                // Sign-in is offered only with exactly six characters typed.
                AzimuthButton("Войти", model::verify, Modifier.fillMaxWidth(), enabled = !model.busy && model.code.length == 6)
                ResendButton(model)
                TextButton(model::back, enabled = !model.busy, content = ComposableSingletonsPilotProfile.changeNumberText)
            }
        }
    }
}

// The resend timer counts down to the challenge's resend time (epoch seconds).
@Composable
private fun ResendButton(model: SmsAuthModel) {
    // Without a challenge resendAt is 0, so left is never positive and the resend button shows at
    // once.
    val resendAt = model.challenge?.resendAt ?: 0L
    // Kept in epoch seconds to compare with resendAt.
    var now by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Keyed on resendAt, so a new challenge restarts the countdown; the loop stops once now
    // reaches resendAt. With resendAt 1_000_060 and now 1_000_000 the text reads 60 s and drops by
    // one each second.
    LaunchedEffect(resendAt) {
        while (now < resendAt) {
            delay(1_000)
            now = System.currentTimeMillis() / 1000
        }
    }
    val left = resendAt - now
    // The fixed 48dp height keeps the layout below still when the countdown text turns into the
    // button.
    Box(Modifier.fillMaxWidth().height(48.dp)) {
        if (left > 0) Text("Повторная отправка через $left с", color = muted, fontSize = 14.sp)
        else TextButton({ model.request(resend = true) }, enabled = !model.busy) { Text("Отправить код ещё раз", color = accent, fontSize = 14.sp) }
    }
}
