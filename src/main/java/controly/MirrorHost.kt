package controly

/**
 * What the mirror door asks of the app around it.
 */
interface MirrorHost {
    /** The paired phone with this key, or null. */
    fun find(key: String): PairedPhone?
    /** Whether the phone with this id is still paired. */
    fun stillPaired(id: String): Boolean
    /** Empty to let the phone mirror, otherwise the reason it may not. */
    fun refusal(phone: PairedPhone): String
    /** The current volume for the mirrored sound. */
    fun volume(): Int
    /**
     * began is called once a session takes the seat and ended once it leaves, both on the door's
     * threads.
     */
    fun began(session: MirrorSession); fun ended(session: MirrorSession)
}
