package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// What the running pad session shows. The UI reads status from here.
class PadState {
    /**
     * Compose state, so setting it redraws any UI reading it; starts as null.
     */
    var connected by mutableStateOf<String?>(null)

    // Set while the main screen is waiting for a key; called with the keycode.
    @Volatile var learning: ((Int) -> Unit)? = null
}
