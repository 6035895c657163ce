package controly

import org.json.JSONObject

/**
 * Named presets: saved copies of the settings that can be switched back to with one choice.
 * Stored on their own under "presets".
 */
object Presets {
    /** Settings a preset never carries; they are dropped when saving and when applying. */
    private val skip = listOf(
        "pcRecordFolder", "pcGamesFolder", "pcRetroArch",
        "pcWebRemote", "pcWebPort", "pcSharpPage", "pcPhonePort",
        "pcVoice", "syncCode", "emailAlerts", "newsFeed",
    )

    private fun all(store: Store): JSONObject = savedObject(store.saved("presets"))

    /** The saved presets' names, alphabetical. */
    fun names(store: Store): List<String> = all(store).keys().asSequence().toList().sorted()

    fun save(store: Store, name: String): Boolean {
        // Names are trimmed and cut to 40 characters, so two long names sharing their first 40
        // save as one preset.
        val clean = name.trim().take(40)
        if (clean.isEmpty()) return false
        val object_ = store.prefs.toJson().apply { skip.forEach { remove(it) } }
        // put replaces any preset already saved under this name.
        val saved = all(store).put(clean, object_)
        store.putData("presets", saved.toString())
        return true
    }

    fun apply(store: Store, name: String): Boolean {
        // An unknown name returns false and leaves the settings untouched.
        val object_ = all(store).optJSONObject(name) ?: return false
        // Skipped keys are removed again here, so a stored preset that still holds any of them
        // can't overwrite them.
        skip.forEach(object_::remove)
        store.savePrefs(store.prefs.with(object_))
        return true
    }

    fun delete(store: Store, name: String) {
        val saved = all(store)
        saved.remove(name)
        store.putData("presets", saved.toString())
    }
}
