package controly

/** A camera found on the network: its host, name, ONVIF address and RTSP port. */
data class FoundCamera(val host: String, val name: String = "", val onvif: String = "", val rtspPort: Int = 554)
