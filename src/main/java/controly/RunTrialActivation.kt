package controly

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Activates the entered code on the IO dispatcher, shows any problem, then clears busy. */
internal suspend fun runTrialActivation(
    core: LicenceCore,
    code: MutableState<String>,
    problem: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // code.value is read inside the IO block when activation starts.
    val result = withContext(Dispatchers.IO) { core.activate(code.value) }
    // A null result clears any earlier problem message.
    problem.value = result.orEmpty()
    busy.value = false
}
