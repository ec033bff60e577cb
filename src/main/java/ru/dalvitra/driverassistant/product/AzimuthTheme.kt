package ru.dalvitra.driverassistant.product

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import ru.dalvitra.driverassistant.R

private val inter = FontFamily(Font(R.font.inter))

private val appTypography = Typography().run {
    Typography(
        displayLarge.copy(fontFamily = inter), displayMedium.copy(fontFamily = inter), displaySmall.copy(fontFamily = inter),
        headlineLarge.copy(fontFamily = inter), headlineMedium.copy(fontFamily = inter), headlineSmall.copy(fontFamily = inter),
        titleLarge.copy(fontFamily = inter), titleMedium.copy(fontFamily = inter), titleSmall.copy(fontFamily = inter),
        bodyLarge.copy(fontFamily = inter), bodyMedium.copy(fontFamily = inter), bodySmall.copy(fontFamily = inter),
        labelLarge.copy(fontFamily = inter), labelMedium.copy(fontFamily = inter), labelSmall.copy(fontFamily = inter),
    )
}

private val appColors = darkColorScheme(
    primary = accent,
    onPrimary = background,
    background = background,
    onBackground = Color.White,
    surface = background,
    onSurface = Color.White,
    onSurfaceVariant = muted,
    surfaceContainer = cardColor,
    surfaceContainerHigh = cardColor,
    error = negative,
)

// The app's dark theme. The chosen interface scale (InterfaceScale.kt) scales dp and sp alike, so
// the system font scale counts only through it; the limit follows the unscaled screen width.
@Composable
fun AzimuthTheme(content: @Composable () -> Unit) {
    val density = LocalDensity.current
    val limit = interfaceScaleLimit(LocalConfiguration.current.screenWidthDp.toFloat())
    val scale = interfaceScale(rememberInterfaceScale(), density.fontScale, limit)
    val viewConfiguration = LocalViewConfiguration.current
    MaterialTheme(colorScheme = appColors, typography = appTypography) {
        CompositionLocalProvider(
            LocalDensity provides Density(density.density * scale, 1f),
            LocalViewConfiguration provides ScaledViewConfiguration(viewConfiguration, scale),
            LocalInterfaceScaleLimit provides limit,
            // Text outside a Surface is drawn on the dark background too.
            LocalContentColor provides appColors.onBackground,
            content = content,
        )
    }
}

// How much larger than the window's own density the content is drawn, e.g. 1.2 at a 120 % scale.
@Composable
fun windowScale(): Float = LocalDensity.current.density / LocalContext.current.resources.displayMetrics.density
