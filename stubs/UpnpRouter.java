// Stand-in for the home router's UPnP (an Internet Gateway Device), only inside a network namespace
// that the run or the test made (SSDP is multicast): it answers SSDP M-SEARCH for a gateway on
// 239.255.255.250:1900 (joined on eth0, the namespace's home network, where it routes SSDP with
// "ip route add 239.0.0.0/8 dev eth0", beside the cast receiver), serves its device description, and takes the SOAP
// AddPortMapping and DeletePortMapping of WANIPConnection. A mapping forwards TCP from the router's
// outside address, 127.0.0.2 (what the address echo in stubs/RemoteHosts.java answers), to the
// home address and port it names; a mapping to the same port of this machine needs no forwarder,
// since that listener already answers on every address here. The mappings are kept in the file
// given (mappings.txt in the stand-ins' folder), one "external client:port" a line.
// Start: java stubs/UpnpRouter.java [mappings file]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpnpRouter {
    static final String GATEWAY = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
    static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
    static final String OUTSIDE = "127.0.0.2";
    /** External port to "client:port", and its forwarder where it has one. */
    static final Map<Integer, String> mappings = new TreeMap<>();
    static final Map<Integer, ServerSocket> forwarders = new TreeMap<>();
    static File kept;

    public static void main(String[] args) throws Exception {
        kept = new File(args.length > 0 ? args[0] : "target/stand-ins/mappings.txt").getAbsoluteFile();
        kept.getParentFile().mkdirs();
        Files.writeString(kept.toPath(), "");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", UpnpRouter::answer);
        http.start();
        String location = "http://127.0.0.1:" + http.getAddress().getPort() + "/rootDesc.xml";
        MulticastSocket ssdp = new MulticastSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(1900));
        ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByName("eth0"));
        System.out.println("Router stand-in: SSDP on 239.255.255.250:1900, " + location);
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            ssdp.receive(packet);
            String asked = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // Only a search for the gateway type or for ssdp:all gets an answer, and it is always
            // the single gateway reply; a real device answers ssdp:all with one reply for each
            // device and service it has.
            if (!asked.startsWith("M-SEARCH") || !(asked.contains(GATEWAY) || asked.contains("ssdp:all"))) continue;
            byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\nLOCATION: " + location + "\r\n" +
                "ST: " + GATEWAY + "\r\nUSN: uuid:controly-stand-in-router::" + GATEWAY + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
        }
    }

    static void answer(HttpExchange x) {
        try (x) {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (x.getRequestURI().getPath().equals("/rootDesc.xml")) {
                send(x, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>" +
                    "<deviceType>" + GATEWAY + "</deviceType><friendlyName>Stand-in router</friendlyName><deviceList><device>" +
                    "<deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType><deviceList><device>" +
                    "<deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType><serviceList><service>" +
                    "<serviceType>" + SERVICE + "</serviceType><serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>" +
                    "<controlURL>/ctl/IPConn</controlURL><eventSubURL>/evt/IPConn</eventSubURL><SCPDURL>/WANIPCn.xml</SCPDURL>" +
                    "</service></serviceList></device></deviceList></device></deviceList></device></root>");
                return;
            }
            String action = String.valueOf(x.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
            // Any path but the control URL gets 404 here, so the service description
            // (/WANIPCn.xml) and the event URL named in rootDesc.xml are not served, unlike on a
            // real gateway.
            if (!x.getRequestURI().getPath().equals("/ctl/IPConn") || !action.startsWith(SERVICE + "#")) { send(x, 404, ""); return; }
            action = action.substring(SERVICE.length() + 1);
            int external = Integer.parseInt(arg(body, "NewExternalPort", "0"));
            // Only TCP is taken: a UDP mapping, which a real WANIPConnection accepts, gets fault
            // 402 here.
            if (!arg(body, "NewProtocol", "").equals("TCP")) { fault(x, 402, "Invalid Args"); return; }
            synchronized (mappings) {
                if (action.equals("AddPortMapping")) {
                    String client = arg(body, "NewInternalClient", "") + ":" + arg(body, "NewInternalPort", "0");
                    String had = mappings.get(external);
                    if (had != null && !had.split(":")[0].equals(client.split(":")[0])) { fault(x, 718, "ConflictInMappingEntry"); return; }
                    if (!client.equals(had)) {
                        close(external);
                        forward(external, client);
                        mappings.put(external, client);
                    }
                } else if (action.equals("DeletePortMapping")) {
                    if (mappings.remove(external) == null) { fault(x, 714, "NoSuchEntryInArray"); return; }
                    close(external);
                } else {
                    // Any other action, such as GetExternalIPAddress, which a real gateway
                    // answers, gets fault 401 here.
                    fault(x, 401, "Invalid Action");
                    return;
                }
                StringBuilder list = new StringBuilder();
                mappings.forEach((port, to) -> list.append(port).append(' ').append(to).append('\n'));
                Files.writeString(kept.toPath(), list);
            }
            send(x, 200, envelope("<u:" + action + "Response xmlns:u=\"" + SERVICE + "\"/>"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Passes each connection to the outside address's [external] port on to [client]. */
    static void forward(int external, String client) throws Exception {
        String host = client.split(":")[0];
        int port = Integer.parseInt(client.split(":")[1]);
        if (port == external && NetworkInterface.getByInetAddress(InetAddress.getByName(host)) != null) return;
        ServerSocket server = new ServerSocket(external, 50, InetAddress.getByName(OUTSIDE));
        forwarders.put(external, server);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket outside = server.accept();
                    Socket home = new Socket(host, port);
                    pipe(outside, home);
                    pipe(home, outside);
                } catch (Exception e) {
                    if (!server.isClosed()) e.printStackTrace();
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    static void pipe(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                in.transferTo(out);
            } catch (Exception ignored) {
            } finally {
                try { from.close(); to.close(); } catch (Exception ignored) { }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void close(int external) throws Exception {
        ServerSocket server = forwarders.remove(external);
        if (server != null) server.close();
    }

    static String arg(String body, String name, String otherwise) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
        return m.find() ? m.group(1).trim() : otherwise;
    }

    static String envelope(String inside) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + inside + "</s:Body></s:Envelope>";
    }

    static void fault(HttpExchange x, int code, String what) throws Exception {
        send(x, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
            "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>" +
            "<errorDescription>" + what + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    static void send(HttpExchange x, int code, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) x.getResponseBody().write(bytes);
    }
}
