package controly

/** An error carrying a status code alongside its message. */
class WebError(val status: Int, message: String) : Exception(message)
