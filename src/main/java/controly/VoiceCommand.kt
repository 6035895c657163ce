package controly

/**
 * One spoken sentence that does something, and the words shown when it is done.
 */
data class VoiceCommand(val action: VoiceAction, val shows: String)
