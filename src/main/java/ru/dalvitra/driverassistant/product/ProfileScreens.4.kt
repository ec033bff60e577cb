/*
 * Profile-screen building blocks: small helpers get and set three boolean MutableState flags
 * (logout, about, app settings), and click handlers use them to close a dialog before running a
 * callback. The composables draw a label/value setting line, a divider, a chevron and a tappable
 * link row that combines an icon, two lines of text and that chevron. Flags and callbacks come in
 * as parameters, so the screen that calls these helpers owns the state.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dalvitra.driverassistant.R

private fun readLogout(state: MutableState<Boolean>): Boolean = state.value

private fun writeLogout(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readAbout(state: MutableState<Boolean>): Boolean = state.value

private fun writeAbout(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readAppSettings(state: MutableState<Boolean>): Boolean = state.value

private fun writeAppSettings(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * The about flag is cleared before the updater callback runs, so it stays cleared even if the
 * callback throws.
 */
private fun aboutUpdaterClick(
    updater: () -> Unit,
    about: MutableState<Boolean>,
) {
    writeAbout(state = about, value = false)
    updater()
}

private fun aboutNotificationsClick(
    notifications: () -> Unit,
    about: MutableState<Boolean>,
) {
    writeAbout(state = about, value = false)
    notifications()
}

/**
 * The logout flag is cleared in both branches; when active is true, openActive runs instead and
 * session.logout is not called.
 */
private fun logoutConfirmed(
    active: Boolean,
    openActive: () -> Unit,
    session: PilotSession,
    logout: MutableState<Boolean>,
) {
    writeLogout(state = logout, value = false)
    if (active) openActive() else session.logout()
}

@Composable
private fun ProfileSetting(
    label: String,
    value: String,
) {
    // FlowRow lets the value wrap onto its own line below the label when both do not fit; on one
    // line, SpaceBetween pushes the value to the right edge.
    FlowRow(
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
    ) {
        Text(
            text = label,
            color = muted,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            modifier = Modifier.padding(end = 16.dp),
        )
        Text(
            text = value,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
    }
}

@Composable
private fun ProfileDivider() {
    HorizontalDivider(thickness = 1.dp, color = Color(0xFF29282F))
}

@Composable
private fun ProfileChevron() {
    // The chevron is decorative, so it has no content description; the link's texts carry its
    // meaning for screen readers.
    Icon(
        painter = painterResource(R.drawable.az_profile_chevron),
        contentDescription = null,
        tint = muted,
        modifier = Modifier.size(24.dp),
    )
}

@Composable
private fun ProfileLink(
    title: String,
    description: String,
    icon: Int,
    open: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = open)
            .heightIn(min = 64.dp)
            .padding(horizontal = 16.dp, vertical = 18.dp),
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            tint = accent,
            modifier = Modifier.size(24.dp),
        )
        // Weight 1f gives the text column all remaining width, which keeps the chevron at the far
        // end.
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = description,
                color = muted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
        ProfileChevron()
    }
}
