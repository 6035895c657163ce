package controly

/** An AI failure with a readable message. */
class AiException(message: String) : Exception(message)
