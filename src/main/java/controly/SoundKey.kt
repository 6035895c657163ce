package controly

/** Windows virtual-key codes of the media volume keys. */
enum class SoundKey(val code: Int) {
    Quieter(174),
    Louder(175),
    /**
     * Declared out of code order, so ordinal does not follow the key codes.
     */
    Mute(173),
}
