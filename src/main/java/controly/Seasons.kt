/*
 * Draws a looping, season-dependent particle overlay on a Compose Canvas: falling snow, spinning
 * spring petals, rising summer glows or tumbling autumn leaves. seasonOf maps a month number to a
 * Season. SeasonEffect builds a seeded list of Piece values for that season and runs a frame
 * clock, and each frame places every piece from elapsed seconds and its own fields. The leaf
 * outline is built once and reused under translate, rotate and scale.
 */
package controly

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import kotlin.math.PI
import kotlin.math.abs
import kotlin.random.Random

/**
 * Autumn fill colours, picked per piece by its colour index.
 */
private val Leaves = listOf(
    Color(0xFFE8862E), Color(0xFFC94A2B),
    Color(0xFFE2B23A), Color(0xFF9C5A2A),
)
private val Petals = listOf(
    Color(0xFFFFC1D9), Color(0xFFFFE1EC),
    Color(0xFFFF9FC4), Color.White,
)

/**
 * Any month outside 3..11 falls to Winter, so 12, 1, 2 and also out-of-range values like 0 or 13
 * all give Winter; 9 gives Autumn.
 */
fun seasonOf(month: Int) = when (month) {
    in 3..5 -> Season.Spring
    in 6..8 -> Season.Summer
    in 9..11 -> Season.Autumn
    else -> Season.Winter
}

// a leaf centred on the origin, spanning roughly -0.5..0.5 — drawn
// under a scale so it can be squashed flat to "turn" as it falls
private fun leafShape(): Path = Path().apply {
    // Four cubics trace the right flank down to the base at y 0.38 and mirror it back up the left,
    // so the outline is symmetric about x = 0.
    moveTo(0f, -0.5f)
    cubicTo(0.18f, -0.34f, 0.46f, -0.24f, 0.36f, 0.02f)
    cubicTo(0.30f, 0.24f, 0.14f, 0.34f, 0f, 0.38f)
    cubicTo(-0.14f, 0.34f, -0.30f, 0.24f, -0.36f, 0.02f)
    cubicTo(-0.46f, -0.24f, -0.18f, -0.34f, 0f, -0.5f)
    close()
}

// a cheap, slowly drifting particle layer — pointerInput stays off on
// the Canvas so every tap falls straight through to the screen beneath.
@Composable
fun SeasonEffect(season: Season, modifier: Modifier) {
    val count = when (season) {
        Season.Winter -> 90
        Season.Spring -> 40
        Season.Summer -> 34
        Season.Autumn -> 30
    }
    // rebuilt only when the season changes; the fixed seed keeps the
    // particle layout the same every time
    val pieces = remember(season) { val r = Random(23); List(count) { Piece(r) } }
    // One path serves every autumn piece, since drawing never changes it.
    val leaf = remember { leafShape() }

    // Seconds since the first frame; writing it each frame invalidates the Canvas so it redraws.
    var time by remember { mutableStateOf(0f) }
    LaunchedEffect(Unit) {
        val start = withFrameNanos { it }
        // Keyed on Unit, so a season change keeps the clock running rather than restarting it at
        // zero.
        while (true) withFrameNanos { time = (it - start) / 1_000_000_000f }
    }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        pieces.forEach { p ->
            val drift = kotlin.math.sin(time * p.sway + p.phase * 2f * PI.toFloat())
            when (season) {
                Season.Winter -> {
                    val x = (p.x + drift * 0.018f) * w
                    // For a non-negative sum, the modulo wraps it into 0..1.12, and subtracting
                    // 0.06 spans -0.06..1.06 of the height, so a piece enters above the top and
                    // leaves below the bottom before reappearing; a sum of 2.3 gives 2.3 % 1.12 =
                    // 0.06, so y is 0.
                    val y = (((time * (0.07f + 0.13f * p.near) + p.phase) % 1.12f) - 0.06f) * h
                    drawCircle(
                        color = Color.White.copy(alpha = 0.35f + 0.6f * p.near),
                        radius = w * (0.0014f + 0.0042f * p.near),
                        center = Offset(x, y),
                    )
                }
                Season.Spring -> {
                    val x = (p.x + drift * 0.04f) * w
                    val y = (((time * (0.06f + 0.08f * p.near) + p.phase) % 1.12f) - 0.06f) * h
                    val r = w * (0.009f + 0.01f * p.near)
                    // Rotation pivots on the petal's own centre, so it spins in place.
                    rotate(time * p.spin + p.phase * 360f, Offset(x, y)) {
                        drawOval(
                            color = Petals[p.colour].copy(alpha = 0.6f + 0.35f * p.near),
                            topLeft = Offset(x - r * 0.35f, y - r / 2f),
                            size = Size(r * 0.7f, r),
                        )
                    }
                }
                Season.Summer -> {
                    val x = (p.x + drift * 0.03f) * w
                    // Subtracting from h flips the motion, so glows rise from the bottom instead
                    // of falling.
                    val y = h - (((time * (0.03f + 0.05f * p.near) + p.phase) % 1.12f) - 0.06f) * h
                    // Pulse runs 0..1 and fades the halo and the core together.
                    val pulse = 0.5f + 0.5f * kotlin.math.sin(time * (1.5f + p.sway) + p.phase * 20f)
                    val center = Offset(x, y)
                    val r = w * (0.0016f + 0.0024f * p.near)
                    drawCircle(
                        color = Color(0xFFFFE58A).copy(alpha = 0.22f * pulse),
                        radius = r * 3.5f, center = center,
                    )
                    drawCircle(
                        color = Color(0xFFFFF6C8).copy(alpha = 0.25f + 0.75f * pulse),
                        radius = r, center = center,
                    )
                }
                Season.Autumn -> {
                    val x = (p.x + drift * 0.045f) * w
                    val y = (((time * (0.1f + 0.1f * p.near) + p.phase) % 1.12f) - 0.06f) * h
                    val size = w * (0.018f + 0.022f * p.near)
                    // fake a 3D tumble by squashing the leaf flat as it turns
                    // through edge-on, then back again
                    val turn = abs(kotlin.math.cos(time * p.sway + p.phase * 6f))
                    // Translate, then rotate about the new origin, then scale the unit leaf up to
                    // size pixels; the stroke width 0.04 is in leaf units and scales with it.
                    translate(x, y) {
                        rotate(time * p.spin + p.phase * 360f, Offset.Zero) {
                            scale(size * (0.35f + 0.65f * turn), size, pivot = Offset.Zero) {
                                drawPath(leaf, Leaves[p.colour].copy(alpha = 0.65f + 0.35f * p.near))
                                // The midrib runs past the base at 0.38 down to 0.55, forming a
                                // short stem.
                                drawLine(
                                    color = Color(0xFF5B3317), start = Offset(0f, -0.3f), end = Offset(0f, 0.55f),
                                    strokeWidth = 0.04f,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
