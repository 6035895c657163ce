package controly

import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID

/**
 * Looks for cameras beside this PC: an ONVIF WS-Discovery probe, which cameras
 * answer with their name and service address, and a sweep of our own /24s for
 * anything taking connections on the RTSP port. Only home addresses are kept.
 */
object CameraFinder {

  private const val RTSP_PORT = 554

  fun search(mine: List<String>): List<FoundCamera> {
    val told = runCatching { discover(mine) }.getOrDefault(emptyMap())
    val streaming = NetScan.answering(
      mine.take(3).flatMap { NetScan.neighbours(it) }.distinct().filter { it !in mine },
    ) { host -> answers(host) }
    return (told.keys + streaming).distinct()
      .filter { NetScan.isHomeIp(it) && it !in mine }
      .sortedBy { host -> host.split('.').map { it.toInt() }.fold(0L) { a, b -> a * 256 + b } }
      .map { host ->
        val (name, onvif) = told[host] ?: ("" to "")
        // A reverse lookup that just echoes the address is no name.
        FoundCamera(
          host = host,
          name = name.ifEmpty {
            runCatching { InetAddress.getByName(host).canonicalHostName }.getOrNull()
              ?.takeIf { it != host }.orEmpty()
          }.take(60),
          onvif = Onvif.onHost(onvif, "http", host),
          rtspPort = RTSP_PORT,
        )
      }
  }

  // Whether the host accepts a connection on the RTSP port within 700 ms.
  private fun answers(host: String): Boolean = runCatching {
    Socket().use { it.connect(InetSocketAddress(host, RTSP_PORT), 700) }
    true
  }.getOrDefault(false)

  /**
   * One WS-Discovery probe for network video transmitters from each of our
   * addresses, with replies gathered for two seconds: host to (name, address).
   */
  private fun discover(mine: List<String>): Map<String, Pair<String, String>> {
    val found = mutableMapOf<String, Pair<String, String>>()
    val group = InetAddress.getByName("239.255.255.250")
    for (address in mine.take(3)) {
      MulticastSocket(InetSocketAddress(InetAddress.getByName(address), 0)).use { socket ->
        socket.soTimeout = 300
        val probe = PROBE.replace("ID", UUID.randomUUID().toString()).toByteArray()
        socket.send(DatagramPacket(probe, probe.size, group, 3702))
        val until = System.currentTimeMillis() + 2_000
        val buffer = ByteArray(65_000)
        while (System.currentTimeMillis() < until) {
          val packet = DatagramPacket(buffer, buffer.size)
          try { socket.receive(packet) } catch (_: SocketTimeoutException) { continue }
          val text = String(packet.data, 0, packet.length, Charsets.UTF_8)
          val host = packet.address.hostAddress
          val service = Regex("<(?:\\w+:)?XAddrs>([^<]+)<").find(text)?.groupValues?.get(1)
            ?.split(' ')?.firstOrNull { it.contains("://$host") }.orEmpty()
          // Cameras put their name in a scope, with spaces as %20.
          val name = Regex("onvif://www\\.onvif\\.org/name/(\\S+)").find(text)?.groupValues?.get(1)
            ?.let { runCatching { java.net.URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }.orEmpty()
          found[host] = name to service
        }
      }
    }
    return found
  }

  private const val PROBE =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\" " +
      "xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" " +
      "xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><e:Header><w:MessageID>uuid:ID</w:MessageID>" +
      "<w:To e:mustUnderstand=\"true\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>" +
      "<w:Action e:mustUnderstand=\"true\">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action>" +
      "</e:Header><e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>"
}
