package controly

/**
 * The web remote's PIN guard: a [PinGuard] that many request threads share, so a guess is
 * counted in full before the next one is looked at.
 */
class WebPinGuard {
    private val pins = PinGuard()

    /** Null when [correct] says yes; otherwise the message, "Locked" once the door shuts. */
    @Synchronized
    fun verify(correct: () -> Boolean): String? = pins.verify(correct)

    /** The lockout message while the door is shut, without counting a try. */
    @Synchronized
    fun locked(): String? = pins.locked()
}
