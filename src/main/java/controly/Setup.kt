package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class Setup(private val model: AppModel) {
    /**
     * The tour opens only on a first run; null means it is closed.
     */
    var step: SetupStep? by mutableStateOf(if (needed(model.store)) SetupStep.Welcome else null)
        private set

    val open: Boolean get() = step != null

    // Where.
    var town by mutableStateOf("")
    var places by mutableStateOf<List<PlaceResult>>(emptyList())
    var placeStatus by mutableStateOf("")

    // The admin profile and its PIN.
    var adminName by mutableStateOf("")
    var pin by mutableStateOf("")
    var pinAgain by mutableStateOf("")

    // The TV-channels server, starting from what is saved.
    var server by mutableStateOf(model.store.iptv.server)
    var user by mutableStateOf(model.store.iptv.username)
    var password by mutableStateOf(model.store.iptv.password)
    var iptvStatus by mutableStateOf("")

    // A PIN or a profile already exists.
    val hasAdmin: Boolean get() = model.store.hasPin || model.store.profiles.isNotEmpty()

    /** Start from the top with the PIN fields cleared. */
    fun start() {
        pin = ""; pinAgain = ""
        step = SetupStep.Welcome
    }

    fun next() {
        val current = step ?: return
        // An empty PIN passes, so the Admin step can be skipped without making a profile.
        if (current == SetupStep.Admin && pinProblem != null) return
        // Past the last step, next stays on Done.
        step = SetupStep.entries.getOrNull(current.ordinal + 1) ?: current
    }

    fun back() {
        val current = step ?: return
        // Going back from Welcome ends the tour and marks set-up as done.
        if (current == SetupStep.Welcome) finish() else step = SetupStep.entries[current.ordinal - 1]
    }

    /** Why the PIN typed so far can't be used, or null; nothing is checked until one is typed. */
    val pinProblem: String? get() = when {
        // An existing PIN or profile is kept, so the typed PIN is not checked.
        hasAdmin -> null
        pin.isEmpty() && pinAgain.isEmpty() -> null
        pin.length != 4 -> "The PIN is 4 numbers."
        pin != pinAgain -> "The two PINs aren't the same."
        else -> null
    }

    /** The name the new admin profile will get, or what happens instead. */
    val adminShown: String get() = when {
        hasAdmin -> "kept as it was"
        pin.length != 4 || pin != pinAgain -> "not made"
        else -> adminName.trim().ifEmpty { "Me" }
    }

    fun finish() {
        // Any other PIN (wrong length, mismatch or empty) saves nothing, but the tour still counts
        // as done.
        if (!hasAdmin && pin.length == 4 && pin == pinAgain) {
            model.store.setPin(pin)
            val me = defaultAdult().copy(name = adminName.trim().ifEmpty { "Me" }, avatar = "🙂")
            model.store.saveProfiles(applyProfile(emptyList(), me))
            // Start the web remote if it is switched on.
            if (model.store.prefs.webRemote) model.web?.start()
        }
        // The PIN fields are cleared whether or not the PIN was saved.
        pin = ""; pinAgain = ""
        model.store.setupDone = true
        step = null
    }

    companion object {
        /**
         * The tour shows only when nothing is set up yet: no PIN, no profiles, no complete
         * server, and the tour not finished before.
         */
        fun needed(store: Store) = !store.setupDone && !store.hasPin && !store.iptv.isComplete && store.profiles.isEmpty()
    }
}
