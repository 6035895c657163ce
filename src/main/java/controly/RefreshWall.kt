package controly

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Rechecks the licence off the main thread, then clears the busy flag.
 * The result is not shown here.
 */
suspend fun refreshWall(core: LicenceCore, busy: MutableState<Boolean>) {
    // The refresh result is dropped; only its completion matters here.
    withContext(Dispatchers.IO) { core.refresh() }
    busy.value = false
}
