package controly

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun oldBackupRestore(
    password: String,
    model: AppModel,
    typedState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    val said = try {
        val fetched = withContext(Dispatchers.IO) { oldBackupFetchText(typedState) }
        // With no password typed, use the one this computer keeps for its backup.
        val passwordToUse = password.ifEmpty { Secrets.unlock(model.store.backup.password) }
        val message = Restore.apply(fetched, passwordToUse, model.store)
        // Only reached when Restore.apply returns, so a failed restore leaves lastRestore
        // untouched.
        model.store.saveBackup(
            model.store.backup.copy(
                lastRestore = System.currentTimeMillis()
            )
        )
        // Sign in with one of the restored profiles if none is active yet.
        if (model.store.profiles.isNotEmpty() && model.store.active == null) {
            model.signIn(null)
        }
        true to message
    } catch (error: CancellationException) {
        // Cancellation is passed on rather than shown as a failed restore.
        throw error
    } catch (error: Exception) {
        false to (error.message ?: "That backup couldn't be read.")
    }
    showResult(model, "Restore", said.first, said.second)
    // Not reached on cancellation, so busyState then stays true.
    busyState.value = false
}
