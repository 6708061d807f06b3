/*
 * Wraps content in MaterialTheme with one fixed darkColorScheme, so the app's colours never follow
 * the system's light or dark setting.
 */
package home.garrizo

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The whole app uses one dark colour scheme.
 */
@Composable
fun GarrizoTheme(content: @Composable () -> Unit) {
    // Only the listed colour roles are overridden; every other role keeps the darkColorScheme
    // default. surfaceTint uses the same value as primary, so tonal elevation tints surfaces with
    // the primary colour.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xFFB8E7B0),
            onPrimary = Color(0xFF153817),
            primaryContainer = Color(0xFF2B4B39),
            onPrimaryContainer = Color(0xFFD8F5D2),
            secondary = Color(0xFFE8C48C),
            onSecondary = Color(0xFF402D10),
            secondaryContainer = Color(0xFF554327),
            onSecondaryContainer = Color(0xFFFFDEAB),
            background = Color(0xFF101C1B),
            onBackground = Color(0xFFE0E8E4),
            surface = Color(0xFF1B2B29),
            onSurface = Color(0xFFE0E8E4),
            surfaceVariant = Color(0xFF344541),
            onSurfaceVariant = Color(0xFFC6D4CE),
            surfaceTint = Color(0xFFB8E7B0),
            outline = Color(0xFF8B9D94),
        ),
        content = content,
    )
}
