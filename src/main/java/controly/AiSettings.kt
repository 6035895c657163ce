/*
 * Shows the Ask AI settings and writes each change through the store right away, except the typed
 * model and the key, which wait for Save. The model, key and status fields are remembered per
 * assistant, so switching assistant starts them fresh. The Claude model is picked by cycling
 * through a fixed list; other assistants take a typed model name.
 */
package controly

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

/**
 * Settings › Ask AI: which assistant answers on the Ask page and writes new stories, its model and
 * API key (kept per assistant), whether answers are read aloud, and whether asking needs the PIN.
 */
@Composable
fun AiSettings(model: AppModel) {
    val store = model.store
    val prefs = store.prefs
    val provider = AiProvider.fromId(prefs.aiProvider)
    val row = Modifier.fillMaxWidth()
    // Keyed on the provider: changing assistant empties the key and status and reloads the typed
    // model from prefs.
    var key by remember(provider) { mutableStateOf("") }
    var typedModel by remember(provider) { mutableStateOf(prefs.aiModel) }
    var status by remember(provider) { mutableStateOf("") }

    SettingsHeading("ASSISTANT")
    SettingRow("Assistant", provider.label, row) {
        // Another assistant starts on its own default model.
        store.savePrefs(prefs.copy(aiProvider = AiProvider.entries.cycle(provider).id, aiModel = ""))
    }
    if (provider == AiProvider.Claude) {
        // The leading "" stands for the default, so cycling goes default, each listed model, then
        // back to default. A stored id not in the list is labelled as the default.
        val models = listOf("") + ClaudeModels.map { it.first }
        SettingRow("Model", ClaudeModels.firstOrNull { it.first == prefs.aiModel }?.second ?: "Default (${provider.defaultModel})", row) {
            store.savePrefs(prefs.copy(aiModel = models.cycle(prefs.aiModel)))
        }
    } else {
        TextEntry(typedModel, { typedModel = it.trim().take(80) }, "Model (blank for ${provider.defaultModel})", row)
    }
    val saved = store.aiKey(provider.id)
    TextEntry(key, { key = it.take(300) }, if (saved.isEmpty()) "API key: none yet" else "API key: saved (type a new one to change it)", row, secret = true)
    ActionButton("Save") {
        // Reads `store.prefs` at click time instead of the `prefs` captured when the page was
        // drawn, so only the model is changed on the current prefs.
        if (provider != AiProvider.Claude) store.savePrefs(store.prefs.copy(aiModel = typedModel))
        // A blank field keeps the saved key, and the field is emptied afterwards either way.
        if (key.isNotBlank()) store.saveAiKey(provider.id, key)
        key = ""
        // The message is worked out by reading the key back from the store after saving.
        status = if (store.aiKey(provider.id).isEmpty()) "Saved, but there's no API key yet: Ask can't answer without one." else "Saved."
    }
    if (saved.isNotEmpty()) SettingRow("Forget the API key", null, row) {
        store.saveAiKey(provider.id, "")
        status = "The ${provider.label} key is forgotten."
    }
    if (status.isNotEmpty()) Text(status, color = Skin.ink, fontSize = 17.sp)

    SettingsHeading("ANSWERS")
    SettingRow("Read answers aloud", onOff(prefs.aiSpeak), row) { store.savePrefs(prefs.copy(aiSpeak = !prefs.aiSpeak)) }
    // Without a PIN the row still toggles, with a hint underneath. The Ask page applies this
    // setting only when a PIN exists.
    SettingRow("Ask for the PIN first", onOff(prefs.aiRequirePin), row, if (store.hasPin) null else "Set a PIN in Settings first") {
        store.savePrefs(prefs.copy(aiRequirePin = !prefs.aiRequirePin))
    }
}
