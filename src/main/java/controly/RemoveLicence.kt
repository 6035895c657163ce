package controly

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Frees this device's activation so the code can be used on another device.
 * The call runs off the main thread; a null answer means it worked.
 */
suspend fun removeLicence(
    core: LicenceCore,
    said: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // A non-null answer is itself the message shown.
    val problem = withContext(Dispatchers.IO) { core.deactivate() }
    said.value = problem ?: "Removed. The code can now be used on another device."
    // Cleared only after the outcome text is set.
    busy.value = false
}
