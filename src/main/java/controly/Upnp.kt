package controly

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import java.io.StringReader
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Opens and closes TCP ports on the home router through UPnP: the router is found by an SSDP
 * search on the home network, then asked over SOAP. Each answer is (done, what to tell the
 * owner).
 */
object Upnp {
    private const val WAN_IP = "urn:schemas-upnp-org:service:WANIPConnection:1"
    private const val WAN_PPP = "urn:schemas-upnp-org:service:WANPPPConnection:1"

    /** The router's control address and service type, once found. */
    @Volatile private var found: Pair<String, String>? = null

    /** Forwards the router's [external] port to [port] on [lanIp]. */
    fun open(port: Int, lanIp: String, external: Int = port): Pair<Boolean, String> = ask(
        "AddPortMapping",
        "<NewRemoteHost></NewRemoteHost><NewExternalPort>$external</NewExternalPort>" +
            "<NewProtocol>TCP</NewProtocol><NewInternalPort>$port</NewInternalPort>" +
            "<NewInternalClient>$lanIp</NewInternalClient><NewEnabled>1</NewEnabled>" +
            "<NewPortMappingDescription>Controly TV</NewPortMappingDescription>" +
            "<NewLeaseDuration>0</NewLeaseDuration>",
        "Router port $external is open.",
        "The router wouldn't open port $external. Forward it to $lanIp:$port by hand.",
    )

    /** Takes away the router's forwarding of [port]. */
    fun close(port: Int): Pair<Boolean, String> = ask(
        "DeletePortMapping",
        "<NewRemoteHost></NewRemoteHost><NewExternalPort>$port</NewExternalPort><NewProtocol>TCP</NewProtocol>",
        "Router port $port is closed.",
        "The router wouldn't close port $port. Remove it in the router's settings.",
    )

    private fun ask(action: String, args: String, yes: String, no: String): Pair<Boolean, String> {
        val (control, service) = found ?: discover()?.also { found = it }
            ?: return false to "No router answered UPnP. Turn UPnP on in the router, or forward the ports by hand."
        val body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
            "<u:$action xmlns:u=\"$service\">$args</u:$action></s:Body></s:Envelope>"
        val code = runCatching {
            val conn = URL(control).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 5_000
                conn.readTimeout = 10_000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
                conn.setRequestProperty("SOAPAction", "\"$service#$action\"")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                conn.responseCode
            } finally {
                conn.disconnect()
            }
        }.getOrElse {
            // The router may have moved; search again next time.
            found = null
            return false to no
        }
        return if (code == 200) true to yes else false to no
    }

    /** Searches the home network for an Internet Gateway Device for three seconds. */
    private fun discover(): Pair<String, String>? = runCatching {
        DatagramSocket().use { socket ->
            socket.soTimeout = 3_000
            val search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n" +
                "MX: 2\r\nST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n").toByteArray()
            socket.send(DatagramPacket(search, search.size, InetAddress.getByName("239.255.255.250"), 1900))
            val buffer = ByteArray(2048)
            var router: Pair<String, String>? = null
            // The first router whose description names a WAN connection wins.
            while (router == null) {
                val reply = DatagramPacket(buffer, buffer.size)
                try { socket.receive(reply) } catch (_: SocketTimeoutException) { break }
                val location = String(reply.data, 0, reply.length).lines()
                    .firstOrNull { it.startsWith("location:", ignoreCase = true) }
                    ?.substringAfter(':')?.trim() ?: continue
                router = control(location)
            }
            router
        }
    }.getOrNull()

    /** The WAN connection service's control address in the device description at [location]. */
    private fun control(location: String): Pair<String, String>? = runCatching {
        val doc = URL(location).openStream().use {
            DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .apply { setEntityResolver { _, _ -> InputSource(StringReader("")) } }
                .parse(it)
        }
        val services = doc.getElementsByTagName("service")
        (0 until services.length).map { services.item(it) as Element }
            .firstOrNull { text(it, "serviceType") == WAN_IP || text(it, "serviceType") == WAN_PPP }
            ?.let { URL(URL(location), text(it, "controlURL")).toString() to text(it, "serviceType") }
    }.getOrNull()

    private fun text(parent: Element, tag: String): String =
        parent.getElementsByTagName(tag).item(0)?.textContent?.trim().orEmpty()
}
