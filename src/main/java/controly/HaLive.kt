package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the Home Assistant entities the page is showing and carries presses
 * out to Home Assistant, launching that work in the given scope.
 */
class HaLive(
    private val config: HaConfig,
    private val scope: CoroutineScope,
) {
    var items: List<HaEntity>? by mutableStateOf(null)
        private set
    var problem by mutableStateOf("")
        private set

    /** Asks Home Assistant again for the picked entities. */
    suspend fun refresh() {
        try {
            // A failed read keeps the previous list, so items stays null only until the first
            // successful read.
            items = withContext(Dispatchers.IO) { HomeAssistant.picked(config) }
            // Clears any earlier error once a read succeeds.
            problem = ""
        } catch (e: HaException) {
            problem = e.message ?: ""
        }
    }

    /** Sets an entity on or off, with an optional brightness, then reads the state back. */
    fun change(entity: HaEntity, on: Boolean, brightness: Int? = null) {
        scope.launch {
            try {
                withContext(Dispatchers.IO) { HomeAssistant.set(config, entity.id, on, brightness) }
                delay(600) // give the device a moment, then read its state back
                refresh()
            } catch (e: HaException) {
                // Only a failed set lands here, since refresh catches its own errors.
                problem = e.message ?: ""
            }
        }
    }

    /**
     * Acts on a button press: runs a button, toggles a switch.
     *
     * An entity that is not available instead triggers a fresh read of the list.
     */
    fun press(entity: HaEntity) {
        // An unavailable entity sends no command and only rereads the list; an available entity
        // that neither runs nor switches does nothing.
        when {
            !entity.available -> scope.launch { refresh() }
            entity.runs -> change(entity, true)
            entity.switches -> change(entity, !entity.isOn)
        }
    }
}
