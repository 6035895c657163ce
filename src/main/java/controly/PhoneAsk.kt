package controly

// What the phone asked for.
data class PhoneAsk(val action: String, val value: String = "", val kind: String = "")
