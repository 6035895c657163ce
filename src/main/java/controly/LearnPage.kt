package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Which game is being picked and which round is being played. */
class LearnPage {
    internal var picking: LearnGame? by mutableStateOf(null)
    internal var playing: Playing? by mutableStateOf(null)

    /** Steps back one level; returns false when there was nothing to close. */
    fun back(): Boolean = when {
        // Closes the round first and keeps the picked game, so a second back closes that.
        playing != null -> { playing = null; true }
        picking != null -> { picking = null; true }
        else -> false
    }

    /**
     * Clears both levels in one call, unlike back.
     */
    fun clear() { playing = null; picking = null }
}
