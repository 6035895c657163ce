package controly

/**
 * A conversation with Home Assistant failed.
 */
class HaException(message: String) : Exception(message)
