package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** What the Ask screen remembers: the conversation so far, the text being typed and its state. */
class AskPage {
    var turns by mutableStateOf(emptyList<AiTurn>())
    var input by mutableStateOf("")
    var status by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    var unlocked by mutableStateOf(false)

    /** Counts the conversations started, so a reply can tell whether its own one is still open. */
    var chat = 0
        private set

    /** Starts a fresh conversation, keeping the typed text. */
    fun newChat() {
        // Bumping this makes any reply still coming for the old conversation see a different
        // number and be dropped.
        chat++
        turns = emptyList()
        status = null
        // Cleared here so the new conversation isn't left waiting on the abandoned reply.
        busy = false
    }

    /** Starts a fresh conversation and forgets the typed text and the unlock too. */
    fun clear() {
        newChat()
        input = ""
        unlocked = false
    }
}
