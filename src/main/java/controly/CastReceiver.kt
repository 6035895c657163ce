/*
 * Runs a UPnP media renderer: it answers SSDP discovery over multicast, serves device and service
 * descriptions over HTTP, and carries out SOAP control actions through CastHost and CastState.
 * start opens an HTTP server socket on a free port and runs an accept thread. When discovery is
 * on, it also runs one thread answering M-SEARCH requests and one re-announcing "alive" every five
 * minutes. stop sends "byebye" and closes both sockets, which ends those loops. Each connection is
 * handled on its own thread: handle parses the request and either returns description XML or
 * passes the action to soap, which dispatches to avt, rcs or cm. SetAVTransportURI stores a URI,
 * Play hands it to host.show, and Pause, Stop and Seek reach the player only through
 * CastState.control.
 */
package controly

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Collections
import java.util.HashMap
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Extensions are compared after lowercasing, so ".JPG" matches too.
 */
private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")

/** Real still-image request: DIDL imageItem metadata or a common image extension. Path only. */
fun looksLikeImage(url: String, meta: String = ""): Boolean {
    // The DIDL class in the metadata wins, so an image URL with no extension still counts as an
    // image.
    if (meta.contains("object.item.imageItem")) return true
    val ext = url.substringBefore('?').substringAfterLast('.', "").lowercase()
    return ext in IMAGE_EXTENSIONS
}

/** http/https with a host only; other schemes and unparsable URLs are refused. */
fun isCastable(url: String): Boolean = runCatching {
    val uri = URI(url.trim())
    val scheme = uri.scheme?.lowercase()
    (scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()
}.getOrDefault(false)

/**
 * A UPnP/DLNA MediaRenderer with AVTransport, RenderingControl and ConnectionManager services.
 *
 * Answers M-SEARCHes on 239.255.255.250:1900, serves the device and service descriptions over
 * plain HTTP on an ephemeral port, and acts on the SetAVTransportURI / Play / Pause / Seek /
 * Stop / volume actions a controller POSTs at it.
 */
class CastReceiver(
    private val host: CastHost,
    /** Stable input for the device UUID, so the UDN stays the same across restarts. */
    seed: String,
    private val name: String,
    /** The address advertised to controllers; null keeps the receiver from starting. */
    private val addressOf: () -> String?,
) {
    // nameUUIDFromBytes is deterministic, so the same seed always yields the same UUID and UDN.
    private val uuid: String = UUID.nameUUIDFromBytes((seed + "controly-cast").toByteArray()).toString()
    // Every worker loop checks this flag. stop clears it so those loops end after their current
    // blocking call returns or throws.
    @Volatile var running = false
        private set
    // Kept so stop can close it. Closing it makes the accept loop's accept() throw.
    private var http: ServerSocket? = null
    private var ssdp: MulticastSocket? = null
    // Filled from addressOf in start and put into every LOCATION header.
    private var address = ""
    // Chosen by the OS in start, and 0 until then.
    var port = 0
        private set

    /** The URI the controller last set, and the DIDL metadata it carried. */
    private var uri = ""
    private var meta = ""
    /** The URI last handed to the host to show, which a Play while it plays resumes. */
    private var shown = ""

    // The standard SSDP multicast group, used both to listen for searches and to send NOTIFYs.
    private val group = InetAddress.getByName("239.255.255.250")
    // -1 means not muted. Otherwise it holds the volume to restore on unmute. SetMute, SetVolume
    // and GetMute share it.
    @Volatile private var mutedFrom = -1

    // The six notification targets this device answers for. Every search reply and every announce
    // walks this list.
    private val targets get() = listOf(
        "upnp:rootdevice",
        "uuid:$uuid",
        "urn:schemas-upnp-org:device:MediaRenderer:1",
        "urn:schemas-upnp-org:service:AVTransport:1",
        "urn:schemas-upnp-org:service:RenderingControl:1",
        "urn:schemas-upnp-org:service:ConnectionManager:1",
    )

    // Returns true if already running. Returns false, without starting anything, when addressOf
    // gives null or the server socket cannot be opened. With discover false only the HTTP side
    // runs: no search replies and no alive notifications.
    fun start(discover: Boolean = true): Boolean {
        if (running) return true
        address = addressOf() ?: return false
        // Port 0 asks the OS for any free port.
        http = try { ServerSocket(0) } catch (_: Exception) { return false }
        port = http!!.localPort
        running = true

        val tcp = http!!
        // One accept loop. Each accepted socket is served on its own daemon thread, so a slow
        // client does not block others.
        thread(isDaemon = true, name = "cast-http") {
            while (running) {
                // When stop closes the socket, accept throws and the loop breaks.
                val s = try { tcp.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) { handle(s) }
            }
        }
        if (!discover) return true
        thread(isDaemon = true, name = "cast-ssdp") { listenForSearches() }
        thread(isDaemon = true, name = "cast-notify") {
            while (running) {
                announce("ssdp:alive")
                // Re-announces every 300,000 ms (five minutes), well inside the advertised max-age
                // of 1800 seconds. The thread sees running turn false only when it wakes, since
                // nothing interrupts it.
                try { Thread.sleep(5 * 60_000L) } catch (_: InterruptedException) { break }
            }
        }
        return true
    }

    // Does nothing unless running. The byebye goes out before the flag is cleared and the sockets
    // are closed.
    fun stop() {
        if (!running) return
        // Tell controllers the device is leaving.
        announce("ssdp:byebye")
        running = false
        runCatching { http?.close() }
        // Closing the multicast socket makes the blocked receive throw, which ends
        // listenForSearches through its catch.
        runCatching { ssdp?.close() }
    }

    // --------------------------------------------------------------------------------------
    // SSDP

    private fun listenForSearches() = try {
        // Bind to the port with address reuse on, and join the group on the interface that
        // carries our address (or the default one when none does).
        val socket = MulticastSocket(null).apply {
            // Address reuse must be set before bind for it to take effect, so that other SSDP
            // listeners on port 1900 can share the port.
            reuseAddress = true
            bind(InetSocketAddress(1900))
            // Picks the interface whose addresses include the advertised address. If none matches,
            // joinGroup(group) uses the default interface.
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .firstOrNull { it.inetAddresses.asSequence().any { a -> a.hostAddress == address } }
                ?.let { joinGroup(InetSocketAddress(group, 1900), it) }
                ?: joinGroup(group)
        }
        // Stored only after binding and joining succeed, so stop closes a socket that is actually
        // listening.
        ssdp = socket

        // The buffer is reused for each packet; a datagram longer than 2048 bytes is cut short.
        val buf = ByteArray(2048)
        while (running) {
            val pkt = DatagramPacket(buf, buf.size)
            socket.receive(pkt)
            val text = String(pkt.data, 0, pkt.length)
            // NOTIFY traffic from other devices on the group is ignored.
            if (!text.startsWith("M-SEARCH")) continue

            // Case-insensitive and multiline, so "st: ..." on any header line matches. A search
            // without an ST header gets no reply.
            val st = Regex("(?im)^ST:\\s*(.+)$").find(text)?.groupValues?.get(1)?.trim() ?: continue
            // "ssdp:all" gets one reply per target, six in all. Any other ST gets a reply only
            // when it equals a target ignoring case, e.g.
            // "urn:schemas-upnp-org:device:mediarenderer:1" gets one reply.
            val replies = if (st == "ssdp:all") targets else targets.filter { it.equals(st, ignoreCase = true) }
            for (target in replies) {
                // LOCATION points at the HTTP port where handle serves /desc.xml.
                val ok = "HTTP/1.1 200 OK\r\n" +
                    "CACHE-CONTROL: max-age=1800\r\n" +
                    "EXT:\r\n" +
                    "LOCATION: http://$address:$port/desc.xml\r\n" +
                    "SERVER: Windows UPnP/1.0 ControlyTV/1.0\r\n" +
                    "ST: $target\r\n" +
                    "USN: ${usn(target)}\r\n\r\n"
                val bytes = ok.toByteArray()
                // Reply only to who asked, not to the whole group.
                runCatching { socket.send(DatagramPacket(bytes, bytes.size, pkt.address, pkt.port)) }
            }
        }
    } catch (_: Exception) { /* discovery ends; the HTTP side keeps running */ }

    /** The bare uuid target is its own USN; every other target is prefixed with the uuid. */
    private fun usn(target: String) =
        if (target == "uuid:$uuid") target else "uuid:$uuid::$target"

    // Sends one NOTIFY per target from a fresh multicast socket. Any failure is swallowed, so stop
    // and the alive loop carry on regardless.
    private fun announce(kind: String) = try {
        MulticastSocket().use { socket ->
            for (target in targets) {
                val msg = "NOTIFY * HTTP/1.1\r\n" +
                    "HOST: 239.255.255.250:1900\r\n" +
                    "CACHE-CONTROL: max-age=1800\r\n" +
                    // Only alive carries a LOCATION; byebye does not.
                    (if (kind == "ssdp:alive") "LOCATION: http://$address:$port/desc.xml\r\n" else "") +
                    "NT: $target\r\n" +
                    "NTS: $kind\r\n" +
                    "SERVER: Windows UPnP/1.0 ControlyTV/1.0\r\n" +
                    "USN: ${usn(target)}\r\n\r\n"
                val bytes = msg.toByteArray()
                socket.send(DatagramPacket(bytes, bytes.size, group, 1900))
            }
        }
    } catch (_: Throwable) {}

    // --------------------------------------------------------------------------------------
    // HTTP: descriptions + SOAP control

    private fun handle(socket: Socket) {
        // use closes the connection after one request, matching the "Connection: close" reply
        // header. Any early return closes it without a reply.
        socket.use {
            try {
                // Only hosts on the home network are answered.
                if (!WebRemote.isHomeAddress(it.inetAddress)) return
                // A client silent for 10 seconds makes a read throw; the catch below drops the
                // connection.
                it.soTimeout = 10_000
                val input = it.getInputStream()
                // A request line such as "POST /ctl/avt?x HTTP/1.1" gives method "POST" and path
                // "/ctl/avt".
                val requestLine = readLine(input) ?: return
                val parts = requestLine.split(" ")
                if (parts.size < 2) return
                val method = parts[0]
                val path = parts[1].substringBefore('?')

                val headers = HashMap<String, String>()
                while (true) {
                    val line = readLine(input) ?: break
                    if (line.isEmpty()) break
                    // Header names are lowercased so lookups like "soapaction" ignore case. A
                    // repeated header keeps its last value.
                    headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
                }
                // A missing or non-numeric Content-Length means no body is read.
                val length = headers["content-length"]?.toIntOrNull() ?: 0
                val body = if (length > 0) {
                    // The body is capped at 1,000,000 bytes. A shorter stream yields what arrived.
                    val buf = readBytes(input, length.coerceAtMost(1_000_000))
                    String(buf)
                } else ""

                val contentType = "text/xml; charset=\"utf-8\""
                var extra = ""
                var status = "200 OK"
                val payload: String
                if (method == "GET" && path == "/desc.xml") {
                    payload = deviceXml()
                } else if (method == "GET" && path == "/avt.xml") {
                    payload = scpd(AVT_ACTIONS, AVT_VARS)
                } else if (method == "GET" && path == "/rcs.xml") {
                    payload = scpd(RCS_ACTIONS, RCS_VARS)
                } else if (method == "GET" && path == "/cm.xml") {
                    payload = scpd(CM_ACTIONS, CM_VARS)
                } else if (method == "POST" && path.startsWith("/ctl/")) {
                    // A SOAPACTION of "urn:schemas-upnp-org:service:AVTransport:1#Play" gives
                    // action "Play", with the part before '#' as service. That service type
                    // becomes the namespace of the response element.
                    val action = (headers["soapaction"] ?: "").trim('"').substringAfter('#')
                    val service = (headers["soapaction"] ?: "").trim('"').substringBefore('#')
                    // The path suffix ("avt", "rcs" or "cm") picks the service handler, matching
                    // the controlURLs written by service.
                    val resp = soap(path.removePrefix("/ctl/"), service, action, body)
                    // soap marks errors with a "FAULT" prefix. It is stripped here and the reply
                    // becomes a 500.
                    if (resp.startsWith("FAULT")) {
                        status = "500 Internal Server Error"
                        payload = resp.removePrefix("FAULT")
                    } else payload = resp
                } else if (method == "SUBSCRIBE") {
                    // GENA subscriptions are not honoured; the request is acknowledged with a SID.
                    extra = "SID: uuid:${UUID.randomUUID()}\r\nTIMEOUT: Second-1800\r\n"
                    payload = ""
                } else if (method == "UNSUBSCRIBE") {
                    payload = ""
                } else {
                    // Anything else, including GETs for the /evt/ URLs, gets a 404 with an empty
                    // body.
                    status = "404 Not Found"
                    payload = ""
                }

                // Content-Length is the byte count of the encoded payload, not its character
                // count.
                val bytes = payload.toByteArray()
                val head = "HTTP/1.1 $status\r\n" +
                    "Content-Type: $contentType\r\n" +
                    "Content-Length: ${bytes.size}\r\n" +
                    "Connection: close\r\n" +
                    "SERVER: Windows UPnP/1.0 ControlyTV/1.0\r\n" +
                    extra + "\r\n"
                val out = it.getOutputStream()
                out.write(head.toByteArray())
                out.write(bytes)
                out.flush()
            } catch (_: Exception) {}
        }
    }

    // Reads one byte at a time so no bytes past the header are buffered away from readBytes. Ends
    // at LF and strips a trailing CR. Returns null at end of stream with nothing read, or once a
    // line passes 8192 bytes; a partial last line is returned as is.
    private fun readLine(input: InputStream): String? {
        val sb = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (sb.size() == 0) null else sb.toString()
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            sb.write(b)
            if (sb.size() > 8192) return null
        }
    }

    // read may return fewer bytes than asked, hence the loop. If the stream ends early the result
    // is shorter than n.
    private fun readBytes(input: InputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        var read = 0
        while (read < n) {
            val got = input.read(buf, read, n - read)
            if (got < 0) break
            read += got
        }
        return buf.copyOf(read)
    }

    // --------------------------------------------------------------------------------------
    // XML

    private fun deviceXml() =
        """<?xml version="1.0"?><root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>${esc(name)}</friendlyName><manufacturer>Controly TV</manufacturer><modelName>Controly TV</modelName><modelDescription>Controly TV media renderer</modelDescription><UDN>uuid:$uuid</UDN><serviceList>""" +
            service("AVTransport", "AVTransport", "avt") +
            service("RenderingControl", "RenderingControl", "rcs") +
            service("ConnectionManager", "ConnectionManager", "cm") +
            "</serviceList></device></root>"

    // ctl "avt" yields SCPDURL /avt.xml and controlURL /ctl/avt, which are the paths handle
    // routes. A SUBSCRIBE to the eventSubURL gets the generic SUBSCRIBE reply.
    private fun service(kind: String, id: String, ctl: String) =
        """<service><serviceType>urn:schemas-upnp-org:service:$kind:1</serviceType><serviceId>urn:upnp-org:serviceId:$id</serviceId><SCPDURL>/$ctl.xml</SCPDURL><controlURL>/ctl/$ctl</controlURL><eventSubURL>/evt/$ctl</eventSubURL></service>"""

    // "&" is replaced first so the entities added after it are not escaped again: "<" becomes
    // "&lt;", not "&amp;lt;".
    private fun esc(s: String) = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * &amp; is decoded last so an escaped entity is decoded only once: "&amp;lt;" becomes "&lt;",
     * not "<". Decoding it first would turn literal text into markup.
     */
    private fun unesc(s: String) = s
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&amp;", "&")

    /** Pulls one element out of a SOAP body, ignoring namespaces and attributes. */
    private fun arg(body: String, name: String): String {
        // Takes the first match only; the lazy group stops at the first closing tag. A missing
        // element gives "".
        val m = Regex("<$name[^>]*>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(body)
        return unesc(m?.groupValues?.get(1) ?: "")
    }

    // Whole seconds only, hours unpadded: 3,723,500 ms gives "1:02:03".
    private fun time(ms: Long): String {
        val s = ms / 1000
        return "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    }

    private fun parseTime(t: String): Long {
        // Fractions are dropped: "0:01:30.500" gives 90,000 ms. Anything that does not give
        // exactly three numbers, such as "90", gives 0.
        val p = t.split(":").mapNotNull { it.substringBefore('.').toLongOrNull() }
        return if (p.size == 3) (p[0] * 3600 + p[1] * 60 + p[2]) * 1000 else 0
    }

    private fun titleOf(meta: String): String =
        unesc(Regex("<dc:title>(.*?)</dc:title>", RegexOption.DOT_MATCHES_ALL).find(meta)?.groupValues?.get(1) ?: "")

    /** Runs one SOAP action; an error envelope comes back prefixed with "FAULT". */
    private fun soap(service: String, serviceType: String, action: String, body: String): String {
        // An unknown service or action, or a handler returning null, yields UPnP error 401.
        val out = when (service) {
            "avt" -> avt(action, body)
            "rcs" -> rcs(action, body)
            "cm" -> cm(action)
            else -> null
        } ?: return "FAULT" + """<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>401</errorCode><errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>"""
        // Each pair becomes an element with its value escaped: ("CurrentVolume", "40") gives
        // "<CurrentVolume>40</CurrentVolume>". DIDL metadata is therefore sent as escaped text.
        val values = out.joinToString("") { "<${it.first}>${esc(it.second)}</${it.first}>" }
        return """<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:${action}Response xmlns:u="$serviceType">$values</u:${action}Response></s:Body></s:Envelope>"""
    }

    private fun avt(action: String, body: String): List<Pair<String, String>>? = when (action) {
        "SetAVTransportURI" -> {
            // Refuse anything that isn't castable.
            val candidate = arg(body, "CurrentURI")
            // A refused URI makes this action return null, so the controller gets the 401 fault
            // and the stored URI is unchanged.
            if (!isCastable(candidate)) null
            else {
                // Stored trimmed, the same form isCastable checked.
                uri = candidate.trim()
                meta = arg(body, "CurrentURIMetaData")
                // Published at once, so GetMediaInfo and GetPositionInfo report the new URI before
                // Play.
                CastState.url = uri
                CastState.title = titleOf(meta)
                // Only reset the transport state when no player is paired.
                if (CastState.control == null) CastState.transport = "STOPPED"
                emptyList()
            }
        }
        "SetNextAVTransportURI" -> emptyList()
        "GetTransportSettings" -> listOf(
            "PlayMode" to "NORMAL",
            "RecQualityMode" to "NOT_IMPLEMENTED",
        )
        "Play" -> {
            // A paired player on the same URL that isn't stopped resumes; otherwise a new cast starts.
            val c = CastState.control
            // Resumes only when a player is paired, the URI is the one last shown, and the
            // transport is not STOPPED. Otherwise a non-blank URI starts a new cast; with a blank
            // URI, Play does nothing but still succeeds.
            if (c != null && shown == uri && CastState.transport != "STOPPED") c(CastCommand.Resume)
            else if (uri.isNotBlank()) {
                shown = uri
                // Stays TRANSITIONING until something else writes CastState.transport.
                CastState.transport = "TRANSITIONING"
                // The title is cut to 120 characters, and a blank title is replaced with a generic
                // one.
                host.show(CastRequest(uri, CastState.title.take(120).ifBlank { "Cast from another device" },
                    looksLikeImage(uri, meta)))
            }
            emptyList()
        }
        "Pause" -> { CastState.control?.invoke(CastCommand.Pause); emptyList() }
        "Stop" -> { CastState.control?.invoke(CastCommand.Stop); emptyList() }
        "Seek" -> {
            // Units other than REL_TIME and ABS_TIME are accepted but ignored. Pause, Stop and
            // Seek likewise do nothing when no player is paired.
            if (arg(body, "Unit") == "REL_TIME" || arg(body, "Unit") == "ABS_TIME") {
                // An unparsable target becomes 0 ms through parseTime.
                CastState.control?.invoke(CastCommand.Seek(parseTime(arg(body, "Target"))))
            }
            emptyList()
        }
        "Next", "Previous" -> emptyList()
        "GetTransportInfo" -> listOf(
            "CurrentTransportState" to CastState.transport,
            "CurrentTransportStatus" to "OK",
            "CurrentSpeed" to "1",
        )
        "GetPositionInfo" -> listOf(
            "Track" to "1",
            "TrackDuration" to time(CastState.durationMs),
            "TrackMetaData" to meta,
            "TrackURI" to CastState.url,
            "RelTime" to time(CastState.positionMs),
            "AbsTime" to time(CastState.positionMs),
            "RelCount" to "2147483647",
            "AbsCount" to "2147483647",
        )
        "GetMediaInfo" -> listOf(
            "NrTracks" to "1",
            "MediaDuration" to time(CastState.durationMs),
            "CurrentURI" to CastState.url,
            "CurrentURIMetaData" to meta,
            "NextURI" to "",
            "NextURIMetaData" to "",
            "PlayMedium" to "NETWORK",
            "RecordMedium" to "NOT_IMPLEMENTED",
            "WriteStatus" to "NOT_IMPLEMENTED",
        )
        "GetDeviceCapabilities" -> listOf(
            "PlayMedia" to "NETWORK",
            "RecMedia" to "NOT_IMPLEMENTED",
            "RecQualityModes" to "NOT_IMPLEMENTED",
        )
        "GetCurrentTransportActions" -> listOf("Actions" to "Play,Pause,Stop,Seek")
        else -> null
    }

    // Volume changes go straight to the host. Mute is kept only in mutedFrom, which GetMute reads.
    private fun rcs(action: String, body: String): List<Pair<String, String>>? = when (action) {
        "SetVolume" -> {
            // An explicit volume clears the remembered level, so a later unmute does not jump back
            // to it. "150" becomes 100; "abc" becomes 0.
            mutedFrom = -1
            host.setVolume(arg(body, "DesiredVolume").toIntOrNull()?.coerceIn(0, 100) ?: 0)
            emptyList()
        }
        "GetVolume" -> listOf("CurrentVolume" to host.volume().toString())
        "SetMute" -> {
            // "1", "true" and "yes" mean mute, ignoring case and spaces; anything else means
            // unmute.
            if (arg(body, "DesiredMute").trim().lowercase() in setOf("1", "true", "yes")) {
                // Only the first mute records the level. At volume 40, mute stores 40 and sets 0;
                // a second mute keeps 40, and unmute restores 40. An unmute while not muted does
                // nothing.
                if (mutedFrom < 0) mutedFrom = host.volume()
                host.setVolume(0)
            } else if (mutedFrom >= 0) { host.setVolume(mutedFrom); mutedFrom = -1 }
            emptyList()
        }
        "GetMute" -> listOf("CurrentMute" to if (mutedFrom >= 0) "1" else "0")
        "ListPresets" -> listOf("CurrentPresetNameList" to "FactoryDefaults")
        "SelectPreset" -> emptyList()
        else -> null
    }

    // The request body is not read. Connection 0 is always reported with fixed values.
    private fun cm(action: String): List<Pair<String, String>>? = when (action) {
        "GetProtocolInfo" -> listOf("Source" to "", "Sink" to SINK)
        "GetCurrentConnectionIDs" -> listOf("ConnectionIDs" to "0")
        "GetCurrentConnectionInfo" -> listOf(
            "RcsID" to "0", "AVTransportID" to "0", "ProtocolInfo" to "",
            "PeerConnectionManager" to "", "PeerConnectionID" to "-1",
            "Direction" to "Input", "Status" to "OK",
        )
        else -> null
    }

    // Builds an SCPD document from (name, in-args, out-args) action triples and (name, type,
    // allowed values) variable triples.
    private fun scpd(
        actions: List<Triple<String, List<Pair<String, String>>, List<Pair<String, String>>>>,
        vars: List<Triple<String, String, String?>>,
    ): String {
        val sb = StringBuilder(
            """<?xml version="1.0"?><scpd xmlns="urn:schemas-upnp-org:service-1-0"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>"""
        )
        for ((name, ins, outs) in actions) {
            sb.append("<action><name>$name</name><argumentList>")
            ins.forEach { sb.append("<argument><name>${it.first}</name><direction>in</direction><relatedStateVariable>${it.second}</relatedStateVariable></argument>") }
            outs.forEach { sb.append("<argument><name>${it.first}</name><direction>out</direction><relatedStateVariable>${it.second}</relatedStateVariable></argument>") }
            sb.append("</argumentList></action>")
        }
        sb.append("""</actionList><serviceStateTable>""")
        for ((name, type, allowed) in vars) {
            // Only LastChange is flagged as evented, though this class sends no events.
            val events = if (name == "LastChange") "yes" else "no"
            sb.append("""<stateVariable sendEvents="$events"><name>$name</name><dataType>$type</dataType>""")
            if (allowed != null) sb.append("<allowedValueList>" +
                allowed.split(",").joinToString("") { "<allowedValue>$it</allowedValue>" } + "</allowedValueList>")
            sb.append("</stateVariable>")
        }
        sb.append("</serviceStateTable></scpd>")
        return sb.toString()
    }

    private companion object {
        /** Sink protocol info reported by GetProtocolInfo. */
        private const val SINK =
            "http-get:*:video/mp4:*,http-get:*:video/x-matroska:*,http-get:*:video/mpeg:*," +
            "http-get:*:video/x-msvideo:*,http-get:*:video/quicktime:*,http-get:*:video/vnd.dlna.mpeg-tts:*," +
            "http-get:*:audio/mpeg:*,http-get:*:audio/mp4:*,http-get:*:audio/flac:*,http-get:*:audio/x-wav:*," +
            "http-get:*:audio/ogg:*,http-get:*:image/jpeg:*,http-get:*:image/png:*," +
            "http-get:*:application/vnd.apple.mpegurl:*"

        /**
         * Parsed by actionOf into the argument "InstanceID" tied to state variable
         * "A_ARG_TYPE_InstanceID".
         */
        private const val INSTANCE_ARG = "InstanceID=A_ARG_TYPE_InstanceID"

        /** Builds an SCPD action from "argument=stateVariable" entries. */
        private fun actionOf(
            name: String,
            ins: Array<String>,
            outs: List<String> = emptyList(),
        ): Triple<String, List<Pair<String, String>>, List<Pair<String, String>>> {
            // "CurrentURI=AVTransportURI" gives ("CurrentURI", "AVTransportURI"). An entry without
            // '=' would give the whole string on both sides.
            fun parse(s: String) = s.substringBefore('=') to s.substringAfter('=')
            return Triple(name, ins.map(::parse), outs.map(::parse))
        }

        /**
         * Each action listed here has a branch in avt. Next and Previous are advertised and
         * accepted, but do nothing.
         */
        private val AVT_ACTIONS = listOf(
            actionOf("SetAVTransportURI", arrayOf(INSTANCE_ARG, "CurrentURI=AVTransportURI", "CurrentURIMetaData=AVTransportURIMetaData")),
            actionOf("SetNextAVTransportURI", arrayOf(INSTANCE_ARG, "NextURI=NextAVTransportURI", "NextURIMetaData=NextAVTransportURIMetaData")),
            actionOf("GetMediaInfo", arrayOf(INSTANCE_ARG), listOf("NrTracks=NumberOfTracks", "MediaDuration=CurrentMediaDuration", "CurrentURI=AVTransportURI", "CurrentURIMetaData=AVTransportURIMetaData", "NextURI=NextAVTransportURI", "NextURIMetaData=NextAVTransportURIMetaData", "PlayMedium=PlaybackStorageMedium", "RecordMedium=RecordStorageMedium", "WriteStatus=RecordMediumWriteStatus")),
            actionOf("GetTransportInfo", arrayOf(INSTANCE_ARG), listOf("CurrentTransportState=TransportState", "CurrentTransportStatus=TransportStatus", "CurrentSpeed=TransportPlaySpeed")),
            actionOf("GetPositionInfo", arrayOf(INSTANCE_ARG), listOf("Track=CurrentTrack", "TrackDuration=CurrentTrackDuration", "TrackMetaData=CurrentTrackMetaData", "TrackURI=CurrentTrackURI", "RelTime=RelativeTimePosition", "AbsTime=AbsoluteTimePosition", "RelCount=RelativeCounterPosition", "AbsCount=AbsoluteCounterPosition")),
            actionOf("GetDeviceCapabilities", arrayOf(INSTANCE_ARG), listOf("PlayMedia=PossiblePlaybackStorageMedia", "RecMedia=PossibleRecordStorageMedia", "RecQualityModes=PossibleRecordQualityModes")),
            actionOf("GetTransportSettings", arrayOf(INSTANCE_ARG), listOf("PlayMode=CurrentPlayMode", "RecQualityMode=CurrentRecordQualityMode")),
            actionOf("Stop", arrayOf(INSTANCE_ARG)),
            actionOf("Play", arrayOf(INSTANCE_ARG, "Speed=TransportPlaySpeed")),
            actionOf("Pause", arrayOf(INSTANCE_ARG)),
            actionOf("Seek", arrayOf(INSTANCE_ARG, "Unit=A_ARG_TYPE_SeekMode", "Target=A_ARG_TYPE_SeekTarget")),
            actionOf("Next", arrayOf(INSTANCE_ARG)),
            actionOf("Previous", arrayOf(INSTANCE_ARG)),
            actionOf("GetCurrentTransportActions", arrayOf(INSTANCE_ARG), listOf("Actions=CurrentTransportActions")),
        )

        /**
         * Each relatedStateVariable named in AVT_ACTIONS has an entry here. The seek modes allowed
         * match the two units Seek acts on.
         */
        private val AVT_VARS = listOf(
            Triple("A_ARG_TYPE_InstanceID", "ui4", null),
            Triple("AVTransportURI", "string", null),
            Triple("AVTransportURIMetaData", "string", null),
            Triple("NextAVTransportURI", "string", null),
            Triple("NextAVTransportURIMetaData", "string", null),
            Triple("NumberOfTracks", "ui4", null),
            Triple("CurrentMediaDuration", "string", null),
            Triple("PlaybackStorageMedium", "string", null),
            Triple("RecordStorageMedium", "string", null),
            Triple("RecordMediumWriteStatus", "string", null),
            Triple("TransportState", "string", "STOPPED,PLAYING,PAUSED_PLAYBACK,TRANSITIONING,NO_MEDIA_PRESENT"),
            Triple("TransportStatus", "string", "OK,ERROR_OCCURRED"),
            Triple("TransportPlaySpeed", "string", "1"),
            Triple("CurrentTrack", "ui4", null),
            Triple("CurrentTrackDuration", "string", null),
            Triple("CurrentTrackMetaData", "string", null),
            Triple("CurrentTrackURI", "string", null),
            Triple("RelativeTimePosition", "string", null),
            Triple("AbsoluteTimePosition", "string", null),
            Triple("RelativeCounterPosition", "i4", null),
            Triple("AbsoluteCounterPosition", "ui4", null),
            Triple("CurrentPlayMode", "string", "NORMAL"),
            Triple("CurrentRecordQualityMode", "string", null),
            Triple("PossiblePlaybackStorageMedia", "string", null),
            Triple("PossibleRecordStorageMedia", "string", null),
            Triple("PossibleRecordQualityModes", "string", null),
            Triple("CurrentTransportActions", "string", null),
            Triple("A_ARG_TYPE_SeekMode", "string", "REL_TIME,ABS_TIME"),
            Triple("A_ARG_TYPE_SeekTarget", "string", null),
            Triple("LastChange", "string", null),
        )

        /**
         * The Channel argument is advertised but rcs never reads it; its only allowed value is
         * "Master".
         */
        private val RCS_ACTIONS = listOf(
            actionOf("ListPresets", arrayOf(INSTANCE_ARG), listOf("CurrentPresetNameList=PresetNameList")),
            actionOf("SelectPreset", arrayOf(INSTANCE_ARG, "PresetName=A_ARG_TYPE_PresetName")),
            actionOf("GetMute", arrayOf(INSTANCE_ARG, "Channel=A_ARG_TYPE_Channel"), listOf("CurrentMute=Mute")),
            actionOf("SetMute", arrayOf(INSTANCE_ARG, "Channel=A_ARG_TYPE_Channel", "DesiredMute=Mute")),
            actionOf("GetVolume", arrayOf(INSTANCE_ARG, "Channel=A_ARG_TYPE_Channel"), listOf("CurrentVolume=Volume")),
            actionOf("SetVolume", arrayOf(INSTANCE_ARG, "Channel=A_ARG_TYPE_Channel", "DesiredVolume=Volume")),
        )

        /**
         * Each state variable named in RCS_ACTIONS is listed here. Volume is declared ui2, while
         * the host takes 0..100.
         */
        private val RCS_VARS = listOf(
            Triple("PresetNameList", "string", null),
            Triple("LastChange", "string", null),
            Triple("Mute", "boolean", null),
            Triple("Volume", "ui2", null),
            Triple("A_ARG_TYPE_Channel", "string", "Master"),
            Triple("A_ARG_TYPE_InstanceID", "ui4", null),
            Triple("A_ARG_TYPE_PresetName", "string", "FactoryDefaults"),
        )

        /**
         * GetProtocolInfo and GetCurrentConnectionIDs take no input arguments.
         */
        private val CM_ACTIONS = listOf(
            actionOf("GetProtocolInfo", arrayOf(), listOf("Source=SourceProtocolInfo", "Sink=SinkProtocolInfo")),
            actionOf("GetCurrentConnectionIDs", arrayOf(), listOf("ConnectionIDs=CurrentConnectionIDs")),
            actionOf("GetCurrentConnectionInfo", arrayOf("ConnectionID=A_ARG_TYPE_ConnectionID"), listOf("RcsID=A_ARG_TYPE_RcsID", "AVTransportID=A_ARG_TYPE_AVTransportID", "ProtocolInfo=A_ARG_TYPE_ProtocolInfo", "PeerConnectionManager=A_ARG_TYPE_ConnectionManager", "PeerConnectionID=A_ARG_TYPE_ConnectionID", "Direction=A_ARG_TYPE_Direction", "Status=A_ARG_TYPE_ConnectionStatus")),
        )

        /**
         * Each state variable named in CM_ACTIONS is listed here.
         */
        private val CM_VARS = listOf(
            Triple("SourceProtocolInfo", "string", null),
            Triple("SinkProtocolInfo", "string", null),
            Triple("CurrentConnectionIDs", "string", null),
            Triple("A_ARG_TYPE_ConnectionStatus", "string", "OK,Unknown"),
            Triple("A_ARG_TYPE_ConnectionManager", "string", null),
            Triple("A_ARG_TYPE_Direction", "string", "Input,Output"),
            Triple("A_ARG_TYPE_ProtocolInfo", "string", null),
            Triple("A_ARG_TYPE_ConnectionID", "i4", null),
            Triple("A_ARG_TYPE_AVTransportID", "i4", null),
            Triple("A_ARG_TYPE_RcsID", "i4", null),
        )
    }
}
