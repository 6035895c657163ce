package controly

/** An update step that failed; the message is said to the user as it is. */
class UpdateException(message: String) : Exception(message)
