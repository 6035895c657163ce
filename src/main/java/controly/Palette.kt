package controly

import androidx.compose.ui.graphics.Color

/** The party colours of balloons and confetti on the birthday card. */
val Palette = listOf(
    Color(0xFFFF5A5F), Color(0xFFFFB400), Color(0xFF00A699),
    Color(0xFF3D9BE9), Color(0xFFB36AE2), Color(0xFFFF8AC6),
)
