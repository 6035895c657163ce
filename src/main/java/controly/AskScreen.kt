package controly

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The Ask section: a question typed (or sent from the phone) goes to the chosen assistant with the
 * conversation so far, and its answer shows and, when Settings › Ask AI says so, is read aloud.
 * With the PIN asked for in Settings, the page opens only after the PIN.
 */
@Composable
fun AskScreen(model: AppModel) {
    // Sends the question and the conversation so far to the chosen assistant from a coroutine,
    // then adds the answer to `ask.turns`. `ask.chat` is noted when a question is sent and
    // compared when the reply comes, so a reply or error that arrives after a new conversation is
    // dropped. When a PIN is required, exists and hasn't been given, only the unlock button is
    // drawn.
    val store = model.store
    val ask = model.ask
    val prefs = store.prefs
    val provider = AiProvider.fromId(prefs.aiProvider)
    val scope = rememberCoroutineScope()
    // The volume is read on each use and capped at 100.
    val speaker = remember { Speaker(volume = { model.allowedVolume.coerceAtMost(100) }) }
    // `SpeakerDisposable` is handed the speaker for when the page leaves the composition.
    DisposableEffect(speaker) { SpeakerDisposable(speaker) }
    val row = Modifier.fillMaxWidth()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Ask ${provider.label}", color = Skin.heading, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        if (prefs.aiRequirePin && store.hasPin && !ask.unlocked) {
            Text("Asking needs the PIN.", color = Skin.soft, fontSize = 18.sp)
            // Unlocking sets `ask.unlocked`, which is held on `model.ask` rather than on this
            // page.
            ActionButton("Enter the PIN") { askPin(model, "PIN for Ask AI", store::checkPin) { ask.unlocked = true } }
            return@Column
        }
        val send = send@{
            val question = ask.input.trim()
            // An empty question, or one asked while a reply is pending, does nothing.
            if (question.isEmpty() || ask.busy) return@send
            val config = store.aiConfig
            // `aiConfig` is null when there's no key, and then nothing is sent.
            if (config == null) {
                ask.status = "There's no ${provider.label} API key yet. Add one in Settings › Ask AI."
                return@send
            }
            // Noted so the reply can be matched to the conversation it belongs to.
            val chat = ask.chat
            // The question goes into `turns` first, so the request below includes it.
            ask.turns = ask.turns + AiTurn(fromUser = true, text = question)
            ask.input = ""
            ask.busy = true
            ask.status = "Thinking..."
            scope.launch {
                val answer = try {
                    AiClient.ask(config.provider, config.model, config.apiKey, ask.turns)
                } catch (e: AiException) {
                    // An error is shown only if the conversation is still the one that was asked.
                    if (chat == ask.chat) {
                        ask.status = e.message
                        ask.busy = false
                        // Uses the `prefs` captured when the page was drawn, so it follows the
                        // setting shown at that time.
                        if (prefs.aiSpeak) speaker.speak(e.message.orEmpty())
                    }
                    return@launch
                }
                // A reply for a conversation that has since been cleared is dropped.
                if (chat != ask.chat) return@launch
                ask.turns = ask.turns + AiTurn(fromUser = false, text = answer)
                ask.status = null
                ask.busy = false
                if (prefs.aiSpeak) speaker.speak(answer)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The weight lets the field take the room left beside the two buttons.
            TextEntry(ask.input, { ask.input = it.take(500) }, "Your question", Modifier.weight(1f))
            ActionButton("Ask", enabled = !ask.busy) { send() }
            // Starting afresh also stops any answer being read aloud.
            ActionButton("New conversation") { ask.newChat(); speaker.stop() }
        }
        ask.status?.let { Text(it, color = Skin.accent, fontSize = 17.sp) }
        Column(row.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Reversed, so the newest turn is on top.
            ask.turns.asReversed().forEach { turn ->
                Text(
                    (if (turn.fromUser) "You: " else "${provider.label}: ") + turn.text,
                    color = if (turn.fromUser) Skin.soft else Skin.ink, fontSize = 19.sp,
                    modifier = row.background(Skin.panel, RoundedCornerShape(10.dp)).padding(14.dp),
                )
            }
        }
    }
}
