package controly

/**
 * Whether this is a video sent from another device: [showCast] keys them "cast:"
 * and the address. Their progress isn't kept, and Back simply ends them.
 */
fun Watching.isCast(): Boolean = this is Watching.Video && key.startsWith("cast:")
