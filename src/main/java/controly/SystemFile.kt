package controly

/** One console system file. `needed` marks whether it is required. */
class SystemFile(val path: String, required: Boolean) {
    val needed = required
}
