package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Voice commands: the microphone listens for the word Controly, then takes one sentence and
 * does it. The sentences to listen for come from the phone, and Windows' English speech
 * recognition hears them.
 *
 * When there are profiles, nothing is done until someone has chosen who is watching.
 */
class VoiceControl(private val model: AppModel) {
    /** What to hear right now, the listener hearing it, and how long to wait before trying again. */
    private var listener: VoiceListener? = null
    private var commands: Map<String, VoiceCommand> = emptyMap()
    private var waitUntil = 0L

    /** True only while it is genuinely listening. */
    var listening by mutableStateOf(false)
        private set

    /** Why it is not listening, or that it is. Empty when there is nothing to say. */
    var status by mutableStateOf("")
        private set

    /**
     * Keep listening, when it is switched on and there is something worth listening for.
     * Called whenever the screen might have changed, which starts and stops the microphone;
     * it leaves the listener alone when nothing it hears would change.
     */
    fun look() {
        if (!model.store.prefs.voice) {
            stop()
            status = ""
            return
        }
        // Without a phone, the listener and status are left as they are.
        val phone = model.web?.phone ?: return

        val now = phone.voiceWords()
        val current = listener
        if (current != null && now == commands && current.alive) return

        // The same sentences that were just tried: give them a little longer before
        // starting the microphone all over again.
        if (now == commands && System.currentTimeMillis() < waitUntil) return

        stop()
        commands = now
        // If a listener with the same sentences dies or fails to start, it is not restarted until
        // 20 seconds after this start, so a broken microphone isn't reopened on every look.
        waitUntil = System.currentTimeMillis() + 20_000
        status = "Starting..."
        // The callback refers to the listener it belongs to, so the listener is declared before it
        // exists. Heard lines move onto the Swing thread and are dropped unless this listener is
        // still the current one, so a stopped or replaced listener never changes the status or
        // acts.
        lateinit var mine: VoiceListener
        mine = VoiceListener("mic", now.keys) { line ->
            SwingUtilities.invokeLater { if (mine === listener) take(line) }
        }
        listener = mine
        try {
            mine.start()
        } catch (_: Throwable) {
            // The failed listener stays current, so the 20-second wait still holds before another
            // start.
            status = "Voice commands couldn't start."
        }
    }

    /** Stop listening. Stopping can take a moment, so it happens on a thread of its own. */
    fun stop() {
        val running = listener ?: return
        listener = null
        listening = false
        // Forgetting the sentences and the wait lets the next look start a new listener straight
        // away.
        commands = emptyMap()
        waitUntil = 0L
        // The stop runs on a daemon thread, so a slow stop never keeps the program from exiting.
        Thread { running.stop() }.apply { isDaemon = true }.start()
    }

    // MARK: Hearing

    private fun take(line: String) {
        when {
            line == "ready" -> {
                listening = true
                status = "Listening for \u201cControly\u201d."
            }
            line == "nomicrophone" -> {
                listening = false
                status = "No microphone found. Plug one in or switch it on in Windows' sound settings."
            }
            line == "norecogniser" -> {
                listening = false
                status = "Windows has no English speech recognition installed. " +
                    "Add English speech in Windows' language settings."
            }
            line.startsWith("failed ") -> {
                listening = false
                status = "Voice commands aren't working. Check Windows lets apps use the microphone."
            }
            else -> readHeard(line)?.let { (confidence, words) ->
                // Only act on what was heard with enough confidence.
                if (confidence >= 0.72f) heardCommand(words, commands)?.let(::carryOut)
            }
        }
    }

    // MARK: Doing

    /** Do what was asked. */
    fun carryOut(command: VoiceCommand) {
        val phone = model.web?.phone ?: return
        // When there are profiles but none is chosen, nothing is done.
        if (model.store.profiles.isNotEmpty() && model.store.active == null) {
            model.setNotice("\uD83C\uDFA4  Choose who's watching first.")
            return
        }
        // A voice command counts as input.
        model.lastInput = System.currentTimeMillis()
        model.setNotice("\uD83C\uDFA4  ${command.shows}")
        try {
            when (val action = command.action) {
                is VoiceAction.Open -> {
                    if (action.type != "site") model.comeBack()
                    phone.open(action.type, action.id)
                }
                is VoiceAction.Press -> {
                    // Home and back leave whatever the screen is doing.
                    if (action.key == "home" || action.key == "back") model.comeBack()
                    phone.key(action.key)
                }
                is VoiceAction.Light -> {
                    if (!model.canUseLights) {
                        model.setNotice("\uD83C\uDFA4  The lights can't be used just now.")
                        return
                    }
                    // The light can take a while and can fail: do it off the screen's thread
                    // and say so when it fails.
                    val request = JSONObject().put("id", action.id).put("on", action.on)
                    action.brightness?.let { request.put("brightness", it) }
                    model.work.launch(Dispatchers.IO) {
                        try {
                            phone.light(request)
                        } catch (e: WebError) {
                            SwingUtilities.invokeLater { model.setNotice("\uD83C\uDFA4  ${e.message}") }
                        }
                    }
                }
            }
        } catch (e: WebError) {
            // Open and key requests fail here, on the screen's thread. Failures of the light are
            // reported from its own coroutine.
            model.setNotice("\uD83C\uDFA4  ${e.message}")
        }
    }
}
