package controly

// A phone paired with this PC.
data class PairedPhone(
    val id: String,
    val name: String,
    val keyPrint: String,
    val pinMark: String,
    val added: Long,
    val lastUsed: Long
)
