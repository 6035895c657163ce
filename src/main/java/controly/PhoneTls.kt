package controly

/** Constants and helpers for pairing a phone over TLS. */
object PhoneTls {
    const val PORT = 8490

    const val TRIES = 5

    /**
     * The first 12 characters of the fingerprint, upper-cased, in groups of four (e.g. "7F3A 91C2 0D5E").
     */
    fun securityCode(fingerprint: String): String =
        fingerprint.take(12).uppercase().chunked(4).joinToString(" ")

    /** The pairing link: the code in the query, the port and fingerprint in the fragment. */
    fun pairLink(page: String, code: String, port: Int, fingerprint: String): String =
        "$page/?pair=$code#app=$port.$fingerprint"
}
