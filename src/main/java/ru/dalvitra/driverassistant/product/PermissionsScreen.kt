/*
 * A state counter is bumped by a lifecycle observer on each ON_RESUME and by the permission
 * launcher's result, and the layout reads it, so the three grant checks run again after every
 * return or answer. Each row shows either a granted label or a button: notifications and location
 * go through the runtime request, and the overlay opens the system settings page for this package.
 * The header's back and the bottom button both call back.
 */
package ru.dalvitra.driverassistant.product

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Notifications, location and the overlay, each with its state and a button that asks for it;
 * the states are read again whenever the screen resumes, e.g. back from Android's settings.
 */
@Composable
fun PermissionsScreen(back: () -> Unit) {
    val context = LocalContext.current
    // Only changes of the counter matter; its value is never shown or compared.
    var checks by remember { mutableIntStateOf(0) }
    val owner = LocalLifecycleOwner.current
    // The observer is keyed on the lifecycle owner; PermissionsScreenDispose's result is what
    // Compose runs when the owner changes or the screen leaves composition.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) checks++ }
        owner.lifecycle.addObserver(observer)
        PermissionsScreenDispose(owner, observer)
    }
    // The result map is ignored and only the counter is bumped, since every row reads its state
    // directly from the system.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { checks++ }
    BackHandler(onBack = back)
    // Reading checks makes every state below recompute after a resume or an answer.
    checks.let {
        Column(
            Modifier.fillMaxSize().background(background).systemBarsPadding().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ScreenHeader("Разрешения приложения", back)
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices count
            // notifications as granted and never show the button.
            val notifications = Build.VERSION.SDK_INT < 33 || granted(context, Manifest.permission.POST_NOTIFICATIONS)
            PermissionRow("Уведомления", "Подсказки смены и действия парка", notifications) {
                ask.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            }
            // The row counts as granted only with fine location, so a user who allows only
            // approximate location still sees the button; fine and coarse are requested together.
            PermissionRow("Геопозиция", "Маршрут смены и радар коэффициентов", granted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ask.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }
            // Overlay access has no runtime dialog, so the button opens the system settings page
            // for this package, and the ON_RESUME on return re-checks it.
            PermissionRow("Оверлей", "Радар поверх других приложений", Settings.canDrawOverlays(context)) {
                context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName)))
            }
            AzimuthButton("Продолжить", back, Modifier.fillMaxWidth().padding(16.dp))
        }
    }
}

private fun granted(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

@Composable
private fun PermissionRow(title: String, detail: String, granted: Boolean, request: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = muted, fontSize = 14.sp)
        }
        // Once granted, the row offers no button, so this screen cannot request a permission
        // again.
        if (granted) Text("Разрешено", color = positive, fontSize = 14.sp)
        else TextButton(request) { Text("Разрешить", color = accent) }
    }
}
