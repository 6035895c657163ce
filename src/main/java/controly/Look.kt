package controly

import androidx.compose.ui.graphics.Color

/**
 * Only body and belly must be given; inner falls back to one fixed colour.
 */
private data class Look(
    val body: Color,
    val belly: Color,
    val inner: Color = c(0xF5B8C4),
)
