/*
 * Builds a full-width modal panel with a heading, an explanatory paragraph and two stacked
 * buttons. The first button calls settings. The second calls dismiss, which is also passed to
 * AppDialog as the dialog's own dismiss callback. Spacing adapts to the available width, and the
 * panel scrolls when its content is taller than the window.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

@Composable
internal fun RoutePermissionDialog(
    dismiss: () -> Unit,
    settings: () -> Unit,
) {
    // Turning off the platform default width lets the content span the window, so the maxWidth
    // measured below follows the screen rather than a fixed dialog width.
    AppDialog(dismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Narrow screens get tighter paddings
            val compact = maxWidth <= 340.dp
            // At maxWidth 320dp the margin is 8dp and the inner padding 16dp, leaving 320 - 16 -
            // 32 = 288dp for text; at 400dp both are 24dp, leaving 400 - 48 - 48 = 304dp.
            val pad = if (compact) 8.dp else 24.dp
            val inner = if (compact) 16.dp else 24.dp
            // Order matters here: the outer padding comes before the background so the margin
            // stays transparent, the background sits outside verticalScroll so the rounded panel
            // stays put, and the inner padding is inside the scroll so it moves with the content.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(pad)
                    .testTag("route-permission-panel")
                    .background(Color(0xFF211D27), RoundedCornerShape(28.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(inner),
                Arrangement.Top,
                Alignment.Start,
            ) {
                Text("\u0417\u0430\u043f\u0438\u0441\u044c \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp)
                Spacer(Modifier.height(14.dp))
                Text("\u0420\u0430\u0437\u0440\u0435\u0448\u0438 \u0442\u043e\u0447\u043d\u0443\u044e \u0433\u0435\u043e\u043f\u043e\u0437\u0438\u0446\u0438\u044e, \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c. \u0421\u043c\u0435\u043d\u0430 \u0438 \u0440\u0430\u0441\u0447\u0451\u0442 \u0437\u0430\u0440\u0430\u0431\u043e\u0442\u043a\u0430 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u044e\u0442\u0441\u044f.", color = Color(0xFFB6B3BD), fontSize = 14.sp, lineHeight = 21.sp)
                Spacer(Modifier.height(16.dp))
                // The minimum height keeps a 52dp touch target and still lets a wrapped label make
                // the button taller.
                Button(
                    settings,
                    Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color(0xFF170D21)),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 14.dp),
                ) {
                    Text(DialogCopy.ROUTE_PERMISSION_SETTINGS)
                }
                Spacer(Modifier.height(10.dp))
                // Reusing dismiss means this button and closing the dialog any other way end in
                // the same callback.
                Button(
                    dismiss,
                    Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF302A38), contentColor = Color.White),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 14.dp),
                ) {
                    Text(DialogCopy.LATER)
                }
            }
        }
    }
}
