/*
 * Flips whether a copy of the recovery code is kept with support: the server call runs on the IO
 * dispatcher, then codeKept is stored as the opposite of kept, and a result is shown before
 * busyState is cleared.
 */
package controly

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun oldBackupKeepToggle(
    model: AppModel,
    kept: Boolean,
    busyState: MutableState<Boolean>
) {
    val said = try {
        withContext(Dispatchers.IO) { oldBackupKeepCode(kept) }
        // Reached only after the server call returns, so a failed call leaves codeKept unchanged.
        model.store.saveBackup(model.store.backup.copy(codeKept = !kept))
        true to if (!kept) "A copy of the recovery code is kept with Controly support."
        else "The copy of the recovery code was removed."
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        false to (error.message ?: "Could not change that.")
    }
    showResult(model, "Recovery code copy", said.first, said.second)
    busyState.value = false
}
