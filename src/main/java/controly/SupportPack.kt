package controly

/** A support pack: its .zip and the shows it covers. */
class SupportPack(
    val zip: String,
    val shows: String,
)
