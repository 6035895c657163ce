package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEvent

/** Holds the state of the Stories section. */
class StoriesPage {
    internal var mode by mutableStateOf(StoryMode.Library)
    /** The open book, if any. */
    internal var book by mutableStateOf<ClassicBook?>(null)
    var reading by mutableStateOf<Story?>(null)

    /**
     * Steps back one level: an open story closes first, Tales returns to Books, and Books or
     * Create return to Library. False only at Library with no story open.
     */
    fun back(): Boolean = when {
        reading != null -> { reading = null; true }
        mode == StoryMode.Tales -> { mode = StoryMode.Books; true }
        mode == StoryMode.Books || mode == StoryMode.Create -> {
            mode = StoryMode.Library; true
        }
        else -> false
    }

    /**
     * Resets to Library with nothing open; keys keeps its handler.
     */
    fun clear() {
        reading = null; mode = StoryMode.Library; book = null
    }

    /** Key handler for the section, if one is set. */
    var keys: ((KeyEvent) -> Boolean)? = null
}
