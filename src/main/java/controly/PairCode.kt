package controly

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The code the PC shows for pairing a phone: six digits, good for one pairing and for
 * ten minutes at most. Showing a new one replaces the old.
 */
class PairCode(private val clock: () -> Long = System::currentTimeMillis) {
    private val rng = SecureRandom()
    private var current = ""
    private var until = 0L

    /** A fresh code to show on the PC. */
    @Synchronized
    fun show(): String {
        current = "%06d".format(rng.nextInt(1_000_000))
        until = clock() + LIFE_MS
        return current
    }

    /** Whether [code] is the code on show and still fresh; a match uses it up. */
    @Synchronized
    fun use(code: String): Boolean {
        // Compared in constant time, so timing does not give away leading digits.
        val good = current.isNotEmpty() && clock() < until &&
            MessageDigest.isEqual(code.trim().toByteArray(), current.toByteArray())
        if (good) current = ""
        return good
    }

    companion object {
        /** Ten minutes. */
        const val LIFE_MS = 600_000L
    }
}
