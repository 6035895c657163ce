package controly

import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant

/**
 * Asks a camera, in ONVIF's own SOAP, for the addresses of its video and stills:
 * the media service from the device, its profiles, then a stream address for the
 * first two profiles (main, then the smaller one) and a snapshot for the first.
 */
object Onvif {

  /** The trimmed [address] when it is a clean [scheme] address on [host], otherwise "". */
  fun onHost(address: String, scheme: String, host: String): String {
    val trimmed = address.trim()
    return if (trimmed.isNotEmpty() && isCameraAddress(trimmed, scheme, host)) trimmed else ""
  }

  /**
   * The camera's streams, asked at the device service [url]. Null when nothing
   * there speaks ONVIF; a [CameraException] when the camera refuses the sign-in.
   * [post] sends a SOAP body and answers the web sign-in itself.
   */
  fun streams(
    url: String,
    user: String,
    password: String,
    post: (String, String) -> CameraWeb.Answer,
  ): Connected? {
    val host = URI(url).host ?: return null
    fun ask(address: String, body: String): String? {
      val answer = post(address, envelope(body, user, password))
      val text = answer.text
      // A camera that refuses says so either as HTTP 401 or as a SOAP fault.
      if (answer.status == 401 || answer.status == 403 ||
        (text.contains("Fault") && text.contains("NotAuthorized"))
      ) throw CameraException(WRONG_SIGN_IN)
      // Anything that isn't a SOAP answer means no ONVIF here.
      return if (answer.status == 200 && text.contains("Envelope")) text else null
    }

    val capabilities = ask(
      url,
      "<tds:GetCapabilities xmlns:tds=\"$DEVICE\"><tds:Category>Media</tds:Category></tds:GetCapabilities>",
    ) ?: return null
    // The media service is asked where the device says it is, as long as that's
    // the same camera; otherwise the device address is asked too.
    val media = Regex("<(?:\\w+:)?Media\\b[^>]*>\\s*<(?:\\w+:)?XAddr>([^<]+)<")
      .find(capabilities)?.groupValues?.get(1)?.trim()
      ?.takeIf { runCatching { URI(it).host == host }.getOrDefault(false) } ?: url

    val profiles = ask(media, "<trt:GetProfiles xmlns:trt=\"$MEDIA\"/>") ?: return null
    val tokens = Regex("<(?:\\w+:)?Profiles\\b[^>]*?\\btoken=\"([^\"]+)\"")
      .findAll(profiles).map { it.groupValues[1] }.toList()
    if (tokens.isEmpty()) return null

    fun streamOf(token: String): String = ask(
      media,
      "<trt:GetStreamUri xmlns:trt=\"$MEDIA\" xmlns:tt=\"$SCHEMA\"><trt:StreamSetup>" +
        "<tt:Stream>RTP-Unicast</tt:Stream><tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport>" +
        "</trt:StreamSetup><trt:ProfileToken>${esc(token)}</trt:ProfileToken></trt:GetStreamUri>",
    )?.let { onHost(uri(it), "rtsp", host) }.orEmpty()

    val main = streamOf(tokens[0])
    // Without a main stream on this camera there is nothing to play.
    if (main.isEmpty()) return null
    val small = tokens.getOrNull(1)?.let { streamOf(it) }.orEmpty()
    // A camera without stills just has no snapshot; that isn't a failure.
    val snapshot = runCatching {
      ask(media, "<trt:GetSnapshotUri xmlns:trt=\"$MEDIA\"><trt:ProfileToken>${esc(tokens[0])}</trt:ProfileToken></trt:GetSnapshotUri>")
        ?.let { uri(it) }?.let { onHost(it, "http", host).ifEmpty { onHost(it, "https", host) } }
    }.getOrNull().orEmpty()
    return Connected(main, small, snapshot, "ONVIF")
  }

  private const val DEVICE = "http://www.onvif.org/ver10/device/wsdl"
  private const val MEDIA = "http://www.onvif.org/ver10/media/wsdl"
  private const val SCHEMA = "http://www.onvif.org/ver10/schema"

  /** The first Uri element of an answer, unescaped. */
  private fun uri(text: String): String =
    Regex("<(?:\\w+:)?Uri>([^<]*)</").find(text)?.groupValues?.get(1)?.trim()
      ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")
      ?.replace("&apos;", "'")?.replace("&amp;", "&").orEmpty()

  private fun esc(s: String) = s
    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

  /**
   * A SOAP 1.2 envelope. With a user name, it carries a WS-Security password
   * digest: base64(SHA-1(nonce + created + password)), as ONVIF cameras expect.
   */
  private fun envelope(body: String, user: String, password: String): String {
    val security = if (user.isEmpty()) "" else {
      val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
      val created = Instant.now().toString()
      val digest = MessageDigest.getInstance("SHA-1")
        .digest(nonce + created.toByteArray() + password.toByteArray())
      "<s:Header><wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" " +
        "xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" +
        "<wsse:UsernameToken><wsse:Username>${esc(user)}</wsse:Username>" +
        "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">" +
        "${Base64Text.of(digest)}</wsse:Password>" +
        "<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">" +
        "${Base64Text.of(nonce)}</wsse:Nonce><wsu:Created>$created</wsu:Created></wsse:UsernameToken></wsse:Security></s:Header>"
    }
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\">" +
      "$security<s:Body>$body</s:Body></s:Envelope>"
  }
}
