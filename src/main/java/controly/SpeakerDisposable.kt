package controly

import androidx.compose.runtime.DisposableEffectResult

/** Shuts the speaker down when its compose effect leaves the screen. */
class SpeakerDisposable(private val speaker: Speaker) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() = speaker.shutdown()
}
