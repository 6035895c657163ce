package controly

/** Fields the editor fills in for a new camera. */
internal data class NewCamera(
    val id: String = "", val name: String = "", val host: String = "",
    val user: String = "", val onvif: String = "", val port: Int = 554,
)
