package controly

/** On, dimmed, what it is. */
class TapoState(val on: Boolean, val brightness: Int, val model: String)
