package controly

import androidx.compose.ui.graphics.Color

/** The colour skins to choose from; "midnight" is the default. */
val skins = listOf(
    SkinDef(
        "midnight", "Midnight", base = Color(0xFF0B1020), glowA = Color(0xFF1E2A5A), glowB = Color(0xFF3A1E5A),
        panel = Color(0xFF161D33), ink = Color(0xFFE8ECF5), heading = Color.White, accent = Color(0xFFFFC857),
        soft = Color(0xFF9AA6C2), brighter = Color(0xFF26304F),
    ),
    SkinDef(
        "ocean", "Ocean", base = Color(0xFF04202B), glowA = Color(0xFF0A4A5E), glowB = Color(0xFF0B3B6E),
        panel = Color(0xFF0B2F3D), ink = Color(0xFFE3F4F8), heading = Color.White, accent = Color(0xFF4DD8E6),
        soft = Color(0xFF8FB8C4), brighter = Color(0xFF14485A),
    ),
    SkinDef(
        "forest", "Forest", base = Color(0xFF0C1A10), glowA = Color(0xFF1F4A28), glowB = Color(0xFF3A4A1A),
        panel = Color(0xFF16291B), ink = Color(0xFFE6F2E6), heading = Color.White, accent = Color(0xFF9BE36B),
        soft = Color(0xFF9DB8A0), brighter = Color(0xFF244230),
    ),
    SkinDef(
        "sunset", "Sunset", base = Color(0xFF1F0D14), glowA = Color(0xFF5A1E2E), glowB = Color(0xFF6E3A12),
        panel = Color(0xFF2E1520), ink = Color(0xFFF8E9EC), heading = Color.White, accent = Color(0xFFFF9F5A),
        soft = Color(0xFFC4A0AA), brighter = Color(0xFF4A2232),
    ),
)
