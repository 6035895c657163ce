package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The sleep timer: after the chosen minutes everything stops and the screen goes dark. Over the
 * last minute the sound fades out through [fade]. [tick] moves it on; the window calls it each
 * second.
 */
class SleepTimer {
    /** When it runs out, in milliseconds; 0 when it isn't set. */
    var endsAt by mutableStateOf(0L)
        private set

    /** True once it has run out, until someone wakes the screen. */
    var asleep by mutableStateOf(false)
        private set

    /** 1 while playing normally, down to 0 over the last [FADE_MS]. */
    var fade by mutableStateOf(1f)
        private set

    fun start(minutes: Int, now: Long = System.currentTimeMillis()) {
        endsAt = now + minutes * 60_000L
        asleep = false
        fade = 1f
    }

    fun cancel() {
        endsAt = 0L
        fade = 1f
    }

    fun wake() {
        asleep = false
        cancel()
    }

    /** Minutes left, rounded up, as the remote shows it: "12 min". */
    fun leftText(now: Long = System.currentTimeMillis()): String =
        if (endsAt == 0L) "" else "${((endsAt - now).coerceAtLeast(0) + 59_999) / 60_000} min"

    /** Moves the fade on; true at the moment the time runs out, so the caller stops what plays. */
    fun tick(now: Long = System.currentTimeMillis()): Boolean {
        if (endsAt == 0L) return false
        val left = endsAt - now
        if (left > 0) {
            fade = (left.toFloat() / FADE_MS).coerceIn(0f, 1f)
            return false
        }
        endsAt = 0L
        fade = 1f
        asleep = true
        return true
    }

    companion object {
        const val FADE_MS = 60_000L
    }
}
