/*
 * Stores an Android theme mode in a private shared-preferences file and wraps Compose content in a
 * Material 3 theme. The read and save helpers share the same file name and key, so a mode saved by
 * one is what the other reads back. The composable picks a dark or light color scheme from the
 * given preference and passes it to MaterialTheme. In both schemes the background color comes from
 * the preference's own canvas value, so changing that value changes the screen background.
 */
package net.dalritec.android.core.ui

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Both helpers open this preference file by name, so renaming it makes earlier saved modes
 * unreadable.
 */
private const val THEME_PREFERENCES = "dalritec-appearance"
private const val ANDROID_THEME_MODE = "android_theme_mode"

/**
 * When the key was never written, null is passed to fromStored, so the fallback mode is whatever
 * fromStored returns for null.
 */
fun Context.readThemeMode(): AndroidThemeMode =
    AndroidThemeMode.fromStored(
        getSharedPreferences(THEME_PREFERENCES, Context.MODE_PRIVATE)
            .getString(ANDROID_THEME_MODE, null),
    )

/**
 * apply() writes to disk asynchronously, so a read right after the call still sees the new value
 * in memory.
 */
fun Context.saveThemeMode(mode: AndroidThemeMode) {
    getSharedPreferences(THEME_PREFERENCES, Context.MODE_PRIVATE)
        .edit()
        .putString(ANDROID_THEME_MODE, mode.storageName)
        .apply()
}

@Composable
fun DalritecTheme(
    preference: ThemePreference = ThemePreference.Light,
    content: @Composable () -> Unit,
) {
    // Only Dark gets the dark scheme, and every other preference falls through to the light
    // scheme. Roles not listed in either builder keep Material 3's defaults.
    val colors = if (preference == ThemePreference.Dark) {
        darkColorScheme(
            primary = Color(0xFF93C5FD),
            onPrimary = Color(0xFF0B1423),
            primaryContainer = Color(0xFF213E66),
            onPrimaryContainer = Color(0xFFEDF5FF),
            tertiary = Color(0xFFA9BED7),
            onTertiary = Color(0xFF0B1423),
            secondary = Color(0xFFB8D7FD),
            onSecondary = Color(0xFF0B1423),
            secondaryContainer = Color(0xFF213E66),
            onSecondaryContainer = Color(0xFFEDF5FF),
            background = Color(preference.canvasArgb),
            onBackground = Color(0xFFEDF5FF),
            surface = Color(0xFF142338),
            onSurface = Color(0xFFEDF5FF),
            surfaceVariant = Color(0xFF1B304C),
            onSurfaceVariant = Color(0xFFA9BED7),
            surfaceContainer = Color(0xFF192B44),
            surfaceContainerLow = Color(0xFF142338),
            surfaceContainerHigh = Color(0xFF213E66),
            error = Color(0xFFFF9CAB),
            onError = Color(0xFF3D0710),
            outline = Color(0xFF7893B8),
            outlineVariant = Color(0xFF2D4562),
        )
    } else {
        // Here background again comes from preference.canvasArgb rather than a literal, so the
        // Light enum entry controls the light canvas color.
        lightColorScheme(
            primary = Color(0xFF1859C7),
            onPrimary = Color.White,
            primaryContainer = Color(0xFFE2EEFE),
            onPrimaryContainer = Color(0xFF132540),
            tertiary = Color(0xFF516786),
            onTertiary = Color.White,
            secondary = Color(0xFF315985),
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFE2EEFE),
            onSecondaryContainer = Color(0xFF132540),
            background = Color(preference.canvasArgb),
            onBackground = Color(0xFF132540),
            surface = Color.White,
            onSurface = Color(0xFF132540),
            surfaceVariant = Color(0xFFE2EEFE),
            onSurfaceVariant = Color(0xFF516786),
            surfaceContainer = Color(0xFFF1F7FE),
            surfaceContainerLow = Color.White,
            surfaceContainerHigh = Color(0xFFE2EEFE),
            error = Color(0xFFBB2F2F),
            onError = Color.White,
            outline = Color(0xFF7185A3),
            outlineVariant = Color(0xFFD7E4F3),
        )
    }

    // Only the color scheme is overridden, so typography and shapes stay at MaterialTheme
    // defaults.
    MaterialTheme(
        colorScheme = colors,
        content = content,
    )
}
