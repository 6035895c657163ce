package controly

/** One turn of conversation with the assistant; user turns are true, replies false. */
data class AiTurn(val fromUser: Boolean, val text: String)
