package controly

/**
 * Thrown when Windows' video decoder cannot do what it was asked.
 */
class H264DecoderProblem(message: String) : Exception(message)
