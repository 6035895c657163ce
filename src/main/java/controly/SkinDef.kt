/*
 * Holds one skin's id, display name and the colours it supplies for drawing the interface.
 */
package controly

import androidx.compose.ui.graphics.Color

class SkinDef(
    val id: String,
    val name: String,
    val base: Color,
    val glowA: Color,
    val glowB: Color,
    val panel: Color,
    val ink: Color,
    val heading: Color,
    val accent: Color,
    val soft: Color,
    val brighter: Color,
)
