package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

// Logout confirmation. While a shift is still active the dialog asks to finish it first
// and swaps the roles of the two buttons.
@Composable
fun LogoutDialog(
    active: Boolean,
    dismiss: () -> Unit,
    confirm: () -> Unit
) = AppDialog(
    dismiss,
    properties = DialogProperties(usePlatformDefaultWidth = false)
) {
    // The first padding sits outside the background and insets the card from the window edges,
    // which matter because platform default width is off. The scroll sits inside the rounded
    // background, so long text scrolls within the card, and the last padding spaces the content
    // inside it.
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("capture-form")
            .padding(24.dp)
            .background(Color(0xFF211D27), RoundedCornerShape(28.dp))
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {
        Text(
            if (active) "Смена ещё не завершена" else "Выйти из аккаунта?",
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 30.sp
        )
        Text(
            if (active) {
                "Сначала заверши смену и сохрани её итог. После этого можно выйти из аккаунта."
            } else {
                "История сохранится на этом устройстве. Чтобы вернуться к ней, войди с тем же номером."
            },
            color = Color(0xFFB6B3BD),
            fontSize = 14.sp,
            lineHeight = 21.sp,
            modifier = Modifier.padding(top = 14.dp, bottom = 24.dp)
        )
        // The accent button calls confirm while a shift is active and dismiss otherwise, so
        // callers must treat confirm as "go back to the shift" in that state rather than as
        // logout.
        Button(
            onClick = if (active) confirm else dismiss,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = accent,
                contentColor = Color(0xFF170D21)
            ),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 14.dp)
        ) {
            Text(
                if (active) "Вернуться к смене" else "Остаться",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp
            )
        }
        Spacer(Modifier.height(10.dp))
        // Mirrors the first button: dismiss while a shift is active, confirm (the actual logout)
        // otherwise, with reddish colors only in the logout case.
        Button(
            onClick = if (active) dismiss else confirm,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(if (active) 0xFF302A38 else 0xFF38262E),
                contentColor = if (active) Color.White else Color(0xFFFF9CA3)
            ),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 14.dp)
        ) {
            Text(
                if (active) "Отмена" else "Выйти",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp
            )
        }
    }
}
