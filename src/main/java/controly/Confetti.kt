/*
 * Rolls one confetti piece's traits from the given Random, each fixed once at construction.
 */
package controly

import androidx.compose.ui.graphics.Color
import kotlin.random.Random

internal class Confetti(random: Random) {
    val x: Float = random.nextFloat()
    /**
     * Speed lands in [0.12, 0.34), for example 0.5 gives 0.23.
     */
    val speed: Float = 0.12f + random.nextFloat() * 0.22f
    val phase: Float = random.nextFloat()
    val sway: Float = 1f + random.nextFloat() * 2.5f
    val spin: Float = 90f + random.nextFloat() * 360f
    val size: Float = 12f + random.nextFloat() * 14f
    val color: Color = Palette[random.nextInt(Palette.size)]
}
