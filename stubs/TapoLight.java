// Stand-in for a TP-Link Tapo light or plug on the home network, which can't be had here. It
// speaks the light's local protocol, KLAP (/app/handshake1, /app/handshake2, /app/request) or,
// as older firmware does, the RSA handshake and securePassthrough on /app, checks the Tapo
// account's email and password like a light does, and keeps its own state (on, brightness).
// Loopback only. Start: java stubs/TapoLight.java [port] [klap|passthrough] [email] [password] [name]
// (port 0 picks a free one; the first line printed says which). stubs/hosts names it plug.lan, so
// in the program's Settings › Smart home add the light as plug.lan:<port>.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TapoLight {

    static String email, password, model;
    static boolean klap;
    static volatile boolean on = false;
    static volatile int brightness = 100;
    static final SecureRandom random = new SecureRandom();

    /** A logged-in caller, by its TP_SESSIONID cookie. */
    static class Session {
        byte[] local, remote, key, iv;
        byte[] sig;
        boolean proven;
        String token = "";
    }
    static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        klap = args.length <= 1 || !args[1].equals("passthrough");
        email = args.length > 2 ? args[2] : "me@home.lan";
        password = args.length > 3 ? args[3] : "lights";
        model = klap ? "L530" : "P100";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app", TapoLight::answer);
        server.start();
        System.out.println("Tapo " + (klap ? "KLAP" : "passthrough") + " stand-in at http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    static void answer(HttpExchange x) throws IOException {
        try (x) {
            byte[] body = x.getRequestBody().readAllBytes();
            String path = x.getRequestURI().getPath();
            String cookie = String.valueOf(x.getRequestHeaders().getFirst("Cookie"));
            Session session = sessions.get(cookie.replaceAll(".*TP_SESSIONID=([^;]*).*", "$1"));
            byte[] reply;
            try {
                if (klap) reply = klap(x, path, body, session);
                else if (path.equals("/app")) reply = passthrough(x, new String(body, StandardCharsets.UTF_8), session);
                else reply = null;
            } catch (Exception e) {
                reply = null;
            }
            if (reply == null) {
                x.sendResponseHeaders(path.equals("/app/handshake1") ? 404 : 403, -1);
                return;
            }
            x.sendResponseHeaders(200, reply.length);
            x.getResponseBody().write(reply);
        }
    }

    // ---- KLAP ----

    static byte[] klap(HttpExchange x, String path, byte[] body, Session session) throws Exception {
        byte[] auth = sha256(sha1(email.getBytes()), sha1(password.getBytes()));
        switch (path) {
            case "/app/handshake1": {
                Session s = new Session();
                s.local = body;
                s.remote = new byte[16];
                random.nextBytes(s.remote);
                newSession(x, s);
                return concat(s.remote, sha256(s.local, s.remote, auth));
            }
            case "/app/handshake2": {
                if (session == null || !MessageDigest.isEqual(body, sha256(session.remote, session.local, auth))) return null;
                session.key = Arrays.copyOf(sha256("lsk".getBytes(), session.local, session.remote, auth), 16);
                session.iv = sha256("iv".getBytes(), session.local, session.remote, auth);
                session.sig = Arrays.copyOf(sha256("ldk".getBytes(), session.local, session.remote, auth), 28);
                session.proven = true;
                return new byte[0];
            }
            case "/app/request": {
                if (session == null || !session.proven) return null;
                int seq = Integer.parseInt(x.getRequestURI().getQuery().replaceAll(".*seq=(-?\\d+).*", "$1"));
                byte[] seqBytes = ByteBuffer.allocate(4).putInt(seq).array();
                byte[] iv = concat(Arrays.copyOf(session.iv, 12), seqBytes);
                byte[] cipherText = Arrays.copyOfRange(body, 32, body.length);
                if (!MessageDigest.isEqual(Arrays.copyOf(body, 32), sha256(session.sig, seqBytes, cipherText))) return null;
                String request = new String(aes(Cipher.DECRYPT_MODE, session.key, iv, cipherText), StandardCharsets.UTF_8);
                byte[] answer = aes(Cipher.ENCRYPT_MODE, session.key, iv, command(request).getBytes(StandardCharsets.UTF_8));
                return concat(sha256(session.sig, seqBytes, answer), answer);
            }
            default:
                return null;
        }
    }

    // ---- RSA handshake and securePassthrough ----

    static byte[] passthrough(HttpExchange x, String body, Session session) throws Exception {
        String method = field(body, "method");
        if (method.equals("handshake")) {
            String pem = field(body, "key").replace("\\n", "").replace("\\/", "/")
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            var publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
            Session s = new Session();
            s.key = new byte[16];
            s.iv = new byte[16];
            random.nextBytes(s.key);
            random.nextBytes(s.iv);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            String wrapped = Base64.getEncoder().encodeToString(rsa.doFinal(concat(s.key, s.iv)));
            newSession(x, s);
            return ("{\"error_code\":0,\"result\":{\"key\":\"" + wrapped + "\"}}").getBytes(StandardCharsets.UTF_8);
        }
        if (!method.equals("securePassthrough") || session == null) return "{\"error_code\":1003}".getBytes();
        byte[] sealed = Base64.getDecoder().decode(field(body, "request").replace("\\/", "/"));
        String inner = new String(aes(Cipher.DECRYPT_MODE, session.key, session.iv, sealed), StandardCharsets.UTF_8);
        String answer;
        if (field(inner, "method").equals("login_device")) {
            String user = new String(Base64.getDecoder().decode(field(inner, "username").replace("\\/", "/")), StandardCharsets.UTF_8);
            String pass = new String(Base64.getDecoder().decode(field(inner, "password").replace("\\/", "/")), StandardCharsets.UTF_8);
            if (user.equals(HexFormat.of().formatHex(sha1(email.getBytes()))) && pass.equals(password)) {
                session.token = HexFormat.of().formatHex(sha1(session.key)).toUpperCase();
                answer = "{\"error_code\":0,\"result\":{\"token\":\"" + session.token + "\"}}";
            } else {
                answer = "{\"error_code\":-1501}";
            }
        } else if (session.token.isEmpty() || !("token=" + session.token).equals(x.getRequestURI().getQuery())) {
            answer = "{\"error_code\":9999}";
        } else {
            answer = command(inner);
        }
        String sealedAnswer = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, session.key, session.iv, answer.getBytes(StandardCharsets.UTF_8)));
        return ("{\"error_code\":0,\"result\":{\"response\":\"" + sealedAnswer + "\"}}").getBytes(StandardCharsets.UTF_8);
    }

    // ---- the light itself ----

    /** Carries out one command and gives the light's answer. */
    static synchronized String command(String request) {
        switch (field(request, "method")) {
            case "get_device_info":
                return "{\"error_code\":0,\"result\":{\"device_on\":" + on + ",\"brightness\":" + brightness
                    + ",\"model\":\"" + model + "\"}}";
            case "set_device_info": {
                String turn = field(request, "device_on");
                if (!turn.isEmpty()) on = turn.equals("true");
                String level = field(request, "brightness");
                if (!level.isEmpty()) brightness = Math.max(1, Math.min(100, Integer.parseInt(level)));
                System.out.println("Light " + (on ? "on" : "off") + " at " + brightness + "%");
                return "{\"error_code\":0,\"result\":{}}";
            }
            default:
                return "{\"error_code\":1003}";
        }
    }

    // ---- helpers ----

    static void newSession(HttpExchange x, Session s) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String id = HexFormat.of().formatHex(bytes);
        sessions.put(id, s);
        x.getResponseHeaders().add("Set-Cookie", "TP_SESSIONID=" + id + ";TIMEOUT=86400");
    }

    /** A string, number or boolean field of flat JSON, as its text ("" when absent). */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)").matcher(json);
        if (!m.find()) return "";
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    static byte[] concat(byte[]... parts) {
        ByteBuffer out = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts) out.put(p);
        return out.array();
    }

    static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) d.update(p);
            return d.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
