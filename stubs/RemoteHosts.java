// Stand-in for the hosts of outside access, answered inside the NamedHosts process (NamedHosts.main
// adds them):
//   api.ipify.org, checkip.amazonaws.com, icanhazip.com   the address echo: this home's outside
//                        address, which is the router stand-in's (stubs/UpnpRouter.java), 127.0.0.2
//   www.duckdns.org      DuckDNS's /update for the account token "stand-in-token": the name
//                        (domains=NAME gives NAME.duckdns.org) is given the address in the mock DNS
//                        of Debian's pebble-challtestsrv, and kept in ddns.txt
//   acme-v02.api.letsencrypt.org, acme-staging-v02.api.letsencrypt.org
//                        passed on to Debian's pebble, a small ACME server, with the Host kept so
//                        that its links name Let's Encrypt again; pebble checks the http-01
//                        challenge on port 80 of the address that the mock DNS gives the name.
// pebble and pebble-challtestsrv start at the first request that needs them, in pebble/ of the
// folder, and stop with this process.
import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class RemoteHosts {
    static final String OUTSIDE_ADDRESS = "127.0.0.2";
    static final String TOKEN = "stand-in-token";
    static final int ACME = 14000, DNS = 8053, DNS_ADMIN = 8055;
    static boolean started;

    static void add(Map<String, NamedHosts.Host> hosts) {
        // The Host header is passed on to pebble, which builds its links from it.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        for (String name : List.of("api.ipify.org", "checkip.amazonaws.com", "icanhazip.com")) {
            hosts.put(name, (x, path, q, body) -> NamedHosts.reply(x, 200, (OUTSIDE_ADDRESS + "\n").getBytes(), "text/plain"));
        }
        hosts.put("www.duckdns.org", RemoteHosts::duckDns);
        hosts.put("acme-v02.api.letsencrypt.org", RemoteHosts::acme);
        hosts.put("acme-staging-v02.api.letsencrypt.org", RemoteHosts::acme);
    }

    static void duckDns(HttpExchange x, String path, Map<String, String> q, String body) throws Exception {
        String domain = q.getOrDefault("domains", ""), ip = q.getOrDefault("ip", "");
        if (!path.equals("/update") || !TOKEN.equals(q.get("token")) || !domain.matches("[a-z0-9-]+") || !ip.matches("[0-9.]+")) {
            NamedHosts.reply(x, 200, "KO".getBytes(), "text/plain");
            return;
        }
        String name = domain + ".duckdns.org";
        start();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + DNS_ADMIN + "/add-a").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"host\":\"" + name + ".\",\"addresses\":[\"" + ip + "\"]}").getBytes(StandardCharsets.UTF_8));
        if (c.getResponseCode() != 200) throw new IllegalStateException("The mock DNS refused " + name);
        Files.writeString(NamedHosts.file(null, "ddns.txt").toPath(), name + " " + ip + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        NamedHosts.reply(x, 200, "OK".getBytes(), "text/plain");
    }

    /** One ACME request, passed on to pebble as it came, and pebble's answer back. */
    static void acme(HttpExchange x, String path, Map<String, String> q, String body) throws Exception {
        start();
        // Let's Encrypt's directory is /directory; pebble's is /dir.
        String to = path.equals("/directory") ? "/dir" : x.getRequestURI().getRawPath();
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + ACME + to).openConnection();
        // pebble's own certificate is made below, for this loopback hop alone.
        c.setSSLSocketFactory(trustAll().getSocketFactory());
        c.setHostnameVerifier((h, s) -> true);
        c.setRequestMethod(x.getRequestMethod());
        c.setRequestProperty("Host", x.getRequestHeaders().getFirst("Host"));
        for (String h : List.of("Content-Type", "Accept", "User-Agent")) {
            String v = x.getRequestHeaders().getFirst(h);
            if (v != null) c.setRequestProperty(h, v);
        }
        if (x.getRequestMethod().equals("POST")) { c.setDoOutput(true); c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8)); }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
        for (String h : List.of("Replay-Nonce", "Location", "Link", "Retry-After")) {
            List<String> v = c.getHeaderFields().get(h);
            if (v != null) x.getResponseHeaders().put(h, v);
        }
        NamedHosts.reply(x, code, bytes, c.getContentType() == null ? "application/json" : c.getContentType());
    }

    static SSLContext trustAll() throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String auth) { }
            public void checkServerTrusted(X509Certificate[] chain, String auth) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        return tls;
    }

    /**
     * Starts the mock DNS and pebble, once: pebble serves the stand-ins' own key and certificate,
     * checks challenges on port 80 and asks the mock DNS for the names' addresses.
     */
    static synchronized void start() throws Exception {
        if (started) return;
        File dir = new File(NamedHosts.folder, "pebble");
        dir.mkdirs();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(new File(NamedHosts.folder, "stand-in.p12").toPath())) { ks.load(in, NamedHosts.PASSWORD.toCharArray()); }
        Base64.Encoder mime = Base64.getMimeEncoder(64, "\n".getBytes());
        PrivateKey key = (PrivateKey) ks.getKey("stand-in", NamedHosts.PASSWORD.toCharArray());
        Files.writeString(new File(dir, "key.pem").toPath(), "-----BEGIN PRIVATE KEY-----\n" + mime.encodeToString(key.getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        Files.writeString(new File(dir, "cert.pem").toPath(), "-----BEGIN CERTIFICATE-----\n" + mime.encodeToString(ks.getCertificate("stand-in").getEncoded()) + "\n-----END CERTIFICATE-----\n");
        Files.writeString(new File(dir, "config.json").toPath(), "{\"pebble\":{\"listenAddress\":\"127.0.0.1:" + ACME + "\"," +
            "\"managementListenAddress\":\"127.0.0.1:15000\",\"certificate\":\"" + dir + "/cert.pem\",\"privateKey\":\"" + dir + "/key.pem\"," +
            "\"httpPort\":80,\"tlsPort\":5001,\"ocspResponderURL\":\"\",\"externalAccountBindingRequired\":false}}");
        Process dns = new ProcessBuilder("pebble-challtestsrv", "-dns01", "127.0.0.1:" + DNS, "-management", "127.0.0.1:" + DNS_ADMIN,
            "-http01", "", "-https01", "", "-tlsalpn01", "", "-defaultIPv4", "", "-defaultIPv6", "")
            .redirectErrorStream(true).redirectOutput(new File(dir, "dns.log")).start();
        ProcessBuilder pebble = new ProcessBuilder("pebble", "-config", dir + "/config.json", "-dnsserver", "127.0.0.1:" + DNS)
            .redirectErrorStream(true).redirectOutput(new File(dir, "pebble.log"));
        // No nonce refused at random and no wait before a check: the program's order runs at once.
        pebble.environment().put("PEBBLE_WFE_NONCEREJECT", "0");
        pebble.environment().put("PEBBLE_VA_NOSLEEP", "1");
        Process acme = pebble.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { acme.destroy(); dns.destroy(); }));
        for (int port : new int[] { DNS_ADMIN, ACME }) {
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (Exception e) {
                    if (i > 100 || !acme.isAlive() || !dns.isAlive()) throw new IllegalStateException("pebble didn't start: see " + dir);
                    Thread.sleep(100);
                }
            }
        }
        started = true;
    }
}
