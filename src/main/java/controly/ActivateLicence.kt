package controly

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Activates the entered code off the main thread and shows the outcome;
 * a null answer means it worked.
 */
suspend fun activateLicence(
    core: LicenceCore,
    code: MutableState<String>,
    said: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val problem = withContext(Dispatchers.IO) { core.activate(code.value) }
    // Returned text is shown as the failure message.
    said.value = problem ?: "Unlocked. Thank you."
    // Cleared only once the message is in place.
    busy.value = false
}
