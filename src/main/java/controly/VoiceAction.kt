package controly

/** What the words were asked to do. */
sealed class VoiceAction {
    /** Put an app or a site on the screen. */
    data class Open(val type: String, val id: String) : VoiceAction()

    /** Press a key. */
    data class Press(val key: String) : VoiceAction()

    /** Switch a smart light on, off or to a brightness. */
    data class Light(val id: String, val on: Boolean, val brightness: Int? = null) : VoiceAction()
}
