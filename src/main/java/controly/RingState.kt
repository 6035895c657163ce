package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Connection status and known devices, as observable state. */
object RingState {
    /**
     * Compose state: readers recompose when either property is reassigned, not mutated.
     */
    var status by mutableStateOf("Not connected")
    var devices by mutableStateOf<List<String>>(emptyList())
}
