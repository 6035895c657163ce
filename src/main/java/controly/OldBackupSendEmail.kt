/*
 * Emails the recovery code to the trimmed address in emailState, sending on the IO dispatcher,
 * then shows a success or failure result and clears busyState; cancellation is rethrown, so it
 * skips both steps.
 */
package controly

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun oldBackupSendEmail(
    model: AppModel,
    emailState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    val said = try {
        withContext(Dispatchers.IO) { OnlineBackup.emailCode(emailState.value.trim()) }
        true to "Sent to ${emailState.value.trim()}. Keep that email private: anyone with the code can fetch this PC's backup."
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        false to (error.message ?: "Could not send the email.")
    }
    showResult(model, "Email the code", said.first, said.second)
    busyState.value = false
}
