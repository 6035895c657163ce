package controly

/** A named family event on a date, optionally recurring every year. */
data class FamilyEvent(val id: String, val name: String, val date: String, val yearly: Boolean, val icon: String)
