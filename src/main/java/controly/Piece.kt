package controly

import kotlin.random.Random

/** Random starting values for one piece: where it starts, how it drifts, and which shade it takes. */
internal class Piece(random: Random) {
    val x = random.nextFloat()
    val phase = random.nextFloat()
    val near = random.nextFloat() // depth in 0..1
    /**
     * Sway runs 0.5 to 1.9 and spin runs -70 to 70.
     */
    val sway = 0.5f + random.nextFloat() * 1.4f
    val spin = (random.nextFloat() - 0.5f) * 140f
    val colour = random.nextInt(4)
}
