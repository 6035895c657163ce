package controly

/** Seals and opens a string. */
class KeySafe(
    val seal: (String) -> String,
    val open: (String) -> String,
)
