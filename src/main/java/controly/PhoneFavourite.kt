package controly

/** A favourite as it crosses to the phone — just enough to recognise it. */
data class PhoneFavourite(val id: String, val name: String, val kind: String)
