package controly

/** One sign-in attempt from outside. */
data class SignIn(val time: Long, val ip: String, val ok: Boolean, val note: String)
