package controly

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Activates the code entered on the wall; an empty problem means it worked. */
suspend fun submitWallCode(
    core: LicenceCore,
    code: MutableState<String>,
    problem: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val failure = withContext(Dispatchers.IO) { core.activate(code.value) }
    // Null becomes empty, so a success also clears any earlier problem text.
    problem.value = failure.orEmpty()
    busy.value = false
}
