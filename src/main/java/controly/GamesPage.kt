package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * What the game screen is showing.
 */
class GamesPage {
    var view by mutableStateOf(GamesView.Hub)

    /** The console whose games are open, or null when none is. */
    var system by mutableStateOf<GameSystem?>(null)

    /**
     * Returns to the hub with no console open.
     */
    fun clear() {
        view = GamesView.Hub
        system = null
    }

    /**
     * Steps out of whatever the game screen is showing, from the most specific thing first.
     *
     * An open console is closed first, then any other view goes back to the hub. False
     * means there's nowhere further to go.
     */
    fun back(): Boolean {
        // A console is closed before the view changes, so backing out takes two steps from an open
        // console to the hub.
        return when {
            system != null -> {
                system = null
                true
            }

            view != GamesView.Hub -> {
                view = GamesView.Hub
                true
            }

            else -> false
        }
    }
}
