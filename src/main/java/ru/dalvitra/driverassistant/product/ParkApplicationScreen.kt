/*
 * Collects a driver's name, optional Telegram handle and data-processing consent, and posts them
 * as a park application over HTTP. ParkApplicationScreen owns the state. It first fetches an
 * application config whose consent version gates submitting, then sends the application tagged
 * with a submission id. ParkApplicationForm only renders from its parameters and reports edits,
 * retries and submits through lambdas. Both requests compare the token from accountSession with
 * the token they started with and drop the result on a mismatch.
 */
package ru.dalvitra.driverassistant.product

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.dalvitra.driverassistant.auth.HttpAuthApi

/**
 * The config response must echo exactly this URL before the form can be submitted, and the
 * documents link opens the same address.
 */
const val PARK_DOCUMENTS_URL = "https://park.example/documents.html"

@Composable
@Suppress("LongMethod")
internal fun ParkApplicationScreen(modifier: Modifier, back: () -> Unit) {
    val session = LocalPilotSession.current
    val auth = session.auth
    val installation = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // These values are keyed on the user id, so they reset for a different user, and
    // rememberSaveable keeps them across activity recreation.
    val name = rememberSaveable(auth?.userId) { mutableStateOf("") }
    val telegram = rememberSaveable(auth?.userId) { mutableStateOf("") }
    val consent = rememberSaveable(auth?.userId) { mutableStateOf(false) }
    // A new id is drawn on every name or Telegram edit, so resubmitting unchanged input reuses the
    // same id.
    val submissionId = rememberSaveable(auth?.userId) { mutableStateOf(UUID.randomUUID().toString()) }
    val accepted = rememberSaveable(auth?.userId) { mutableStateOf(false) }
    // Plain remember, so busy, load errors and the retry counter are not restored after
    // recreation.
    val busy = remember { mutableStateOf(false) }
    val token = auth?.token
    // A null version disables submitting, and a new token resets it.
    val consentVersion = remember(token) { mutableStateOf<String?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val configAttempt = remember { mutableIntStateOf(0) }
    // Reruns when the token changes or the retry lambda bumps the counter. Clearing the version
    // first means a stale version can't be sent while reloading.
    LaunchedEffect(token, configAttempt.intValue) {
        consentVersion.value = null
        // Without auth the version stays null and no error is set, so the form shows neither a
        // submit option nor a retry button.
        val active = auth ?: return@LaunchedEffect
        loadError.value = null
        // Any exception from the call becomes a null config, which leads to the load error below.
        val config = withContext(Dispatchers.IO) {
            runCatching {
                HttpAuthApi("https://cloud-api.park.example", false)
                    .call("/park/v1/application-config", null, active.token)
            }.getOrNull()
        }
        // If the session changed while the request ran, the result is dropped without touching any
        // state.
        if (accountSession(installation)?.token != active.token) return@LaunchedEffect
        // The version must be a String of 1 to 80 characters, so an empty string or 81 characters
        // fails, and documents_url must equal the constant exactly.
        val validConfig = config?.opt("consent_version") as? String
        if (validConfig == null || config == null || validConfig.length !in 1..80 ||
            config.opt("documents_url") != PARK_DOCUMENTS_URL
        ) {
            loadError.value = "Не удалось загрузить форму. Проверь интернет и попробуй ещё раз."
        } else {
            consentVersion.value = validConfig
        }
    }
    // System back goes to the same callback as the header.
    BackHandler { back() }
    Column(modifier) {
        ScreenHeader("Подключиться к Меридиану", back)
        ParkApplicationForm(
            session.phone,
            name.value,
            telegram.value,
            consent.value,
            busy.value,
            accepted.value,
            auth != null && consentVersion.value != null,
            loadError.value,
            { name.value = it; submissionId.value = UUID.randomUUID().toString() },
            { telegram.value = it; submissionId.value = UUID.randomUUID().toString() },
            { consent.value = it },
            { uriHandler.openUri(PARK_DOCUMENTS_URL) },
            { configAttempt.intValue += 1 },
            back,
        ) {
            // This guard blocks a double submit while busy, and any submit without consent or a
            // loaded version.
            val active = auth
            val version = consentVersion.value
            if (active == null || version == null || !consent.value || busy.value) return@ParkApplicationForm
            busy.value = true
            loadError.value = null
            // Trimmed values are sent. Consent is sent as true because the guard already required
            // it.
            val safeName = name.value.trim()
            val safeTelegram = telegram.value.trim()
            // The request is built before launching, so later edits don't change what is sent.
            val request = JSONObject().put("submission_id", submissionId.value)
                .put("name", safeName)
                .put("telegram", safeTelegram)
                .put("consent", true)
                .put("consent_version", version)
            scope.launch {
                val sent = withContext(Dispatchers.IO) {
                    runCatching {
                        // Throwing inside runCatching turns a changed session into a plain
                        // failure.
                        if (accountSession(installation)?.token != active.token) error("Check failed.")
                        val response = HttpAuthApi("https://cloud-api.park.example", false)
                            .call("/park/v1/applications", request, active.token)
                        // Success needs saved to be exactly true and lead_id to parse as a UUID.
                        // Anything else throws, making sent false.
                        if (response.opt("saved") != true) error("Check failed.")
                        UUID.fromString(response.getString("lead_id"))
                    }.isSuccess
                }
                // Busy is cleared before the session check, so the form unlocks even when the
                // result is dropped.
                busy.value = false
                if (accountSession(installation)?.token != active.token) return@launch
                if (sent) accepted.value = true else loadError.value =
                    "Отправка не подтверждена. Проверь интернет и повтори — повторная отправка не создаст копию заявки."
            }
        }
    }
}

/**
 * Stateless. It shows the confirmation when accepted, and otherwise the editable form.
 */
@Composable
@Suppress("LongMethod", "LongParameterList")
fun ParkApplicationForm(
    phone: String,
    name: String,
    telegram: String,
    consent: Boolean,
    busy: Boolean,
    accepted: Boolean,
    canSubmit: Boolean,
    error: String?,
    nameChanged: (String) -> Unit,
    telegramChanged: (String) -> Unit,
    consentChanged: (Boolean) -> Unit,
    documents: () -> Unit,
    retry: () -> Unit,
    back: () -> Unit,
    submit: () -> Unit,
) {
    // A blank handle is allowed. Otherwise an optional @ is followed by a letter and 4 to 31 more
    // characters, giving 5 to 32 in total. For example "@ab12" fails with only 4 characters, and
    // "@abcde" passes.
    val telegramValid = telegram.isBlank() || Regex("@?[A-Za-z][A-Za-z0-9_]{4,31}").matches(telegram.trim())
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (accepted) {
            Text("Заявка принята", fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
            Text(
                "Мы свяжемся с вами по телефону из аккаунта.",
                color = muted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            Text(
                "Подключение к парку появится после подтверждения.",
                color = muted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            AzimuthButton("Вернуться в профиль", action = back, modifier = Modifier.fillMaxWidth())
        } else {
            Text("Оставьте контакты — поможем начать работу.", color = muted, fontSize = 14.sp, lineHeight = 20.sp)
            OutlinedTextField(
                name,
                {
                    // Ignore input that is too long or contains control characters.
                    if (it.length <= 100 && it.none { ch -> ch < ' ' }) nameChanged(it)
                },
                Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Имя") },
                singleLine = true,
            )
            Text("Телефон из аккаунта", color = muted, fontSize = 12.sp, lineHeight = 18.sp)
            // Only the last two digits are shown after a fixed +7 mask, so "79991234567" becomes
            // "+7 ••• ••• •• 67".
            Text(
                if (phone.isBlank()) "Нужно подтвердить вход" else "+7 ••• ••• •• "+phone.takeLast(2),
                fontSize = 16.sp,
                lineHeight = 24.sp,
            )
            // The 33-character cap fits the longest valid handle: 32 characters plus @.
            OutlinedTextField(
                telegram,
                { if (it.length <= 33) telegramChanged(it) },
                Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Telegram") },
                placeholder = { Text("@username") },
                supportingText = if (!telegramValid) ({ Text("Ник: 5–32 символа, латиница, цифры и _") }) else null,
                isError = !telegramValid,
                singleLine = true,
            )
            // Tapping anywhere on the row toggles consent, not just the checkbox.
            Row(Modifier.fillMaxWidth().clickable(enabled=!busy) { consentChanged(!consent) }) {
                Checkbox(consent, consentChanged, enabled=!busy)
                Text(
                    "Согласен на обработку данных для рассмотрения заявки и связи со мной.",
                    Modifier.weight(1f).padding(top = 12.dp),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
            }
            TextButton(documents) { Text("Полный текст документов по обработке данных") }
            error?.let { Text(it, color = muted, fontSize = 14.sp, lineHeight = 20.sp) }
            // Retry only appears when the config failed to load. After a failed submit, canSubmit
            // is still true, so the user resubmits instead.
            if (!canSubmit && error != null) TextButton(retry) { Text("Повторить загрузку") }
            // Submit also needs consent and a valid handle, and the parent re-checks consent and
            // busy when the button is pressed.
            AzimuthButton(
                if (busy) "Отправляем…" else "Отправить заявку",
                submit,
                Modifier.fillMaxWidth(),
                enabled = canSubmit && consent && telegramValid && !busy,
            )
            TextButton(back, Modifier.fillMaxWidth()) { Text("Назад") }
        }
    }
}
