/*
 * Runs the Plex connection test off the main thread and stores the returned string in result.
 */
package controly

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun plexPanelSaveCoroutine(saved: PlexConfig, result: MutableState<String>) {
   // The test runs on the IO dispatcher, and result is assigned only after it returns.
   result.value = withContext(Dispatchers.IO) { plexPanelTestCoroutine(saved) };
}
