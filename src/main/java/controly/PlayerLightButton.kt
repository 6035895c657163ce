package controly

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The player's light button, while this profile may use the lights and one is chosen for it: it
 * shows whether the light is on and switches it; a light that doesn't answer is said.
 */
@Composable
fun PlayerLightButton(model: AppModel) {
    val store = model.store
    if (!model.canUseLights) return
    val lights = pcPlayerLights(store)
    val choice = PlayerLight.chosen(store.playerLight, lights) ?: return
    val job = remember(choice) { PlayerLightJob(store.tapo, store.homeAssistant, PlayerLight.members(choice, lights)) }
    var on by remember(job) { mutableStateOf<Boolean?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(job) { on = withContext(Dispatchers.IO) { job.look() }.on }
    ActionButton(PlayerLight.symbol(on) + " Light") {
        scope.launch {
            val outcome = withContext(Dispatchers.IO) { job.press() }
            on = outcome.on
            if (outcome.problem.isNotEmpty()) model.notice = outcome.problem
        }
    }
}
