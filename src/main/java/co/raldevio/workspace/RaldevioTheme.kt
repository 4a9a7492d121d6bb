/*
 * Defines two fixed Look palettes and picks one by the saved mode. "dark" and "light" force that
 * palette, and any other mode follows the system setting. LocalLook defaults to light, so
 * composables outside RaldevioTheme still get a palette. The chosen Look and a matching Material
 * scheme with the brand orange as primary are handed down together.
 */
package co.raldevio.workspace

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/** The brand colour. */
val orange = Color(0xFFE8590C)

private val light = Look(page = Color(0xFFF4F5F7), card = Color.White, mine = Color(0xFFFFE8D9), quote = Color(0xFFEDEFF2),
    ink = Color(0xFF16181D), text = Color(0xFF3A3F47), muted = Color(0xFF6B7280), line = Color(0xFFE2E5EA), bar = Color.White)
private val dark = Look(page = Color(0xFF101215), card = Color(0xFF1B1E23), mine = Color(0xFF4A2A17), quote = Color(0xFF262A30),
    ink = Color(0xFFF2F3F5), text = Color(0xFFD0D4DA), muted = Color(0xFF9AA1AC), line = Color(0xFF2C3037), bar = Color(0xFF1B1E23))

/**
 * This is a static local, so providing a different Look recomposes everything beneath the
 * provider.
 */
val LocalLook = staticCompositionLocalOf { light }

/** The app's theme: the Look for the saved mode (Looks), given to the screens through LocalLook and MaterialTheme. */
@Composable
fun RaldevioTheme(content: @Composable () -> Unit) {
    Looks.load(LocalContext.current)
    val mode by Looks.mode.collectAsState()
    val isDark = when (mode) { "dark" -> true; "light" -> false; else -> isSystemInDarkTheme() }
    val look = if (isDark) dark else light
    // Both schemes take page and card from the same Look, so the Material surfaces match the
    // LocalLook colours.
    val scheme = if (isDark) darkColorScheme(primary = orange, background = look.page, surface = look.card)
        else lightColorScheme(primary = orange, background = look.page, surface = look.card)
    // ThemeContent returns a composable for the scheme and content, which is then called inside
    // the provider.
    CompositionLocalProvider(LocalLook provides look) { ThemeContent(scheme, content)() }
}
