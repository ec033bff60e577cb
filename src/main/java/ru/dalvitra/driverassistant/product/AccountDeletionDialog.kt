/*
 * Renders a modal account-deletion dialog whose title, text, consent checkbox and two buttons are
 * all chosen from one state string: "active", "error", "success" and "busy" are matched, and any
 * other value, including "confirm", gets the initial prompt wording. The caller owns the state and
 * switches it, and the dialog only reports choices through the dismiss, confirm and done
 * callbacks. The one local value is the consent flag, which gates the destructive button together
 * with canConfirm. While busy, outside dismissal and both buttons are disabled, and the consent
 * box is shown ticked and locked.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

/**
 * canConfirm only affects the destructive button and adds a second condition after consent, so
 * false keeps deletion blocked even with the box ticked.
 */
@Composable
fun AccountDeletionDialog(
    state: String,
    dismiss: () -> Unit,
    confirm: () -> Unit,
    done: () -> Unit,
    canConfirm: Boolean = true,
) {
    // Keyed on state, so the flag resets to false whenever the state changes. For example, after
    // confirm, busy, then confirm again, the user must tick the box again.
    var consented by rememberSaveable(state) { mutableStateOf(false) }
    // Because "busy" is not matched in the title and text branches, it shows the same wording as
    // the confirm prompt.
    val busy = state == "busy"
    // Back presses and outside taps reach onDismissRequest and are ignored while busy.
    AppDialog(
        onDismissRequest = { if (!busy) dismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        val title =
            when (state) {
                "active" -> "Смена ещё не завершена"
                "error" -> "Не удалось подтвердить удаление"
                "success" -> "Аккаунт удалён"
                else -> "Удалить аккаунт?"
            }
        val text =
            when (state) {
                "active" -> "Сначала заверши смену. После этого можно удалить аккаунт и все его данные."
                "error" -> "Данные на этом телефоне пока сохранены. Приложение проверит результат запроса, прежде чем их очистить."
                "success" -> "Аккаунт и его история удалены. Теперь можно начать заново."
                else -> "Аккаунт, смены и расходы будут удалены с сервера. На этом телефоне также удалятся настройки и маршруты.\n\nЭто действие нельзя отменить. При новом входе с тем же номером история будет пустой."
            }
        // Padding order matters here. The first 24dp is a margin outside the rounded background.
        // The second is applied after verticalScroll, so it acts as inner spacing that scrolls
        // with the content when the long text overflows.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(24.dp)
                    .testTag("account-deletion-panel")
                    .background(Color(0xFF211D27), RoundedCornerShape(28.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp)
            Spacer(Modifier.height(14.dp))
            // The connection hint appears above the body text only in the error state.
            if (state == "error") {
                Text("Проверь подключение к интернету и повтори попытку.", color = Color(0xFFFF9CA3), fontSize = 14.sp, lineHeight = 21.sp)
                Spacer(Modifier.height(16.dp))
            }
            Text(text, color = Color(0xFFB6B3BD), fontSize = 14.sp, lineHeight = 21.sp)
            Spacer(Modifier.height(16.dp))
            if (state == "confirm" || busy) {
                // The whole row is the single toggle target. The Checkbox has onCheckedChange =
                // null, so a tap anywhere on the row flips consented, and Role.Checkbox gives the
                // row checkbox semantics. During busy it reads as checked through consented ||
                // busy, even though the keyed flag was reset.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .testTag("delete-account-consent")
                            .toggleable(
                                value = consented || busy,
                                enabled = !busy,
                                role = Role.Checkbox,
                                onValueChange = { consented = it },
                            )
                            .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Checkbox(checked = consented || busy, onCheckedChange = null, enabled = !busy)
                    Text(
                        "Понимаю, что данные нельзя восстановить",
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 10.dp),
                    )
                }
                Spacer(Modifier.height(16.dp))
            }
            // The primary button maps state to a callback: error retries through confirm and
            // success finishes through done. In the confirm prompt it is the safe exit, dismiss,
            // labelled as keeping the account.
            val primaryAction =
                when (state) {
                    "active", "error" -> confirm
                    "success" -> done
                    else -> dismiss
                }
            // True only in the confirm prompt and while busy, where the second button triggers
            // deletion. In other states it becomes a plain close or cancel.
            val destructive = state == "confirm" || busy
            Button(
                onClick = primaryAction,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = !busy,
                shape = RoundedCornerShape(16.dp),
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = accent,
                        contentColor = Color(0xFF170D21),
                    ),
                contentPadding = PaddingValues(12.dp, 14.dp),
            ) {
                Text(
                    when (state) {
                        "active" -> "Вернуться к смене"
                        "error" -> "Повторить"
                        "success" -> "Понятно"
                        else -> "Оставить аккаунт"
                    },
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 24.sp,
                )
            }
            // After success only the primary button remains, so done is the single way out besides
            // dismissal.
            if (state != "success") {
                Spacer(Modifier.height(10.dp))
                // In non-destructive states the enabled check reduces to !busy, which holds there.
                // In confirm it needs both consented and canConfirm, so a ticked box with
                // canConfirm false still stays disabled. In busy it is always false.
                Button(
                    onClick = if (destructive) confirm else dismiss,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    enabled = !busy && (!destructive || consented && canConfirm),
                    shape = RoundedCornerShape(16.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = if (destructive) Color(0xFF38262E) else Color(0xFF302A38),
                            contentColor = if (destructive) Color(0xFFFF9CA3) else Color.White,
                        ),
                    contentPadding = PaddingValues(12.dp, 14.dp),
                ) {
                    // Error shows "close" instead of "cancel", but both call dismiss.
                    Text(
                        if (destructive) {
                            "Удалить навсегда"
                        } else if (state == "error") {
                            "Закрыть"
                        } else {
                            "Отмена"
                        },
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 24.sp,
                    )
                }
            }
        }
    }
}
