/*
 * Picks random motion and size values and a colour for one balloon, giving each index its own
 * horizontal slot.
 */
package controly

import androidx.compose.ui.graphics.Color
import kotlin.random.Random

internal class Balloon(random: Random, index: Int, count: Int) {
    /** Horizontal position, roughly centred on the balloon's slot. */
    val x = (index + 0.5f) / count + (random.nextFloat() - 0.5f) * 0.06f
    /**
     * Speed lands between 0.045 and 0.085; sway and size likewise add random spread to a fixed
     * base.
     */
    val speed = 0.045f + random.nextFloat() * 0.04f
    val phase = random.nextFloat()
    val sway = 0.6f + random.nextFloat() * 0.9f
    val size = 0.055f + random.nextFloat() * 0.03f
    val color: Color = Palette[random.nextInt(Palette.size)]
}
