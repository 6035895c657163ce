package controly

/** A decoded picture: its size and raw pixel bytes. */
class DecodedPicture(
    val width: Int,
    val height: Int,
    val pixels: ByteArray,
)
