package controly

/** A Home Assistant thing chosen to be shown, with the name it had when picked. */
data class HaPick(val id: String, val name: String)
