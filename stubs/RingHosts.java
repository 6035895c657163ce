// Stand-in for Ring's cloud (oauth.ring.com, api.ring.com), which can't be had here; answered inside
// the NamedHosts process (NamedHosts.main adds it; stubs/run compiles them together). One account,
// ring@example.com with the password ring-pass, signs in with a two-step code that it writes to
// ring/code.txt in the stand-ins' folder, and has one doorbell, Front Door;
// POST https://api.ring.com/ding presses it.

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class RingHosts {
    static void add(Map<String, NamedHosts.Host> hosts) {
        Ring ring = new Ring();
        hosts.put("oauth.ring.com", ring);
        hosts.put("api.ring.com", ring);
    }

    /**
     * Ring's cloud for one account with one doorbell. A password sign-in asks for a code, which it
     * writes to ring/code.txt; tokens are made here and checked on every call. A press (POST /ding)
     * stays among the active dings for 30 seconds.
     */
    static class Ring implements NamedHosts.Host {
        static final String EMAIL = "ring@example.com", PASS = "ring-pass", DOORBELL = "4711";
        final java.util.Set<String> refresh = java.util.concurrent.ConcurrentHashMap.newKeySet(), access = java.util.concurrent.ConcurrentHashMap.newKeySet();
        final List<long[]> dings = new java.util.concurrent.CopyOnWriteArrayList<>();  // id, time
        volatile String code = "";

        public void answer(HttpExchange x, String path, Map<String, String> q, String body) throws Exception {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            if (host.equals("oauth.ring.com") && path.equals("/oauth/token")) { token(x, body); return; }
            if (path.equals("/ding") && x.getRequestMethod().equals("POST")) {
                dings.add(new long[] {System.nanoTime() & 0xffffffffL, System.currentTimeMillis()});
                NamedHosts.reply(x, 200, "{\"ok\":true}");
                return;
            }
            String bearer = String.valueOf(x.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
            if (!access.contains(bearer)) { NamedHosts.reply(x, 401, NamedHosts.error("Unauthorized")); return; }
            dings.removeIf(d -> System.currentTimeMillis() - d[1] > 30_000);
            switch (path) {
                case "/clients_api/session": NamedHosts.reply(x, 201, "{\"profile\":{\"email\":" + NamedHosts.quote(EMAIL) + "}}"); break;
                case "/clients_api/ring_devices":
                    NamedHosts.reply(x, 200, "{\"doorbots\":[{\"id\":" + DOORBELL + ",\"description\":\"Front Door\"}],\"stickup_cams\":[]}");
                    break;
                case "/clients_api/dings/active": {
                    StringBuilder list = new StringBuilder("[");
                    for (long[] d : dings) list.append(list.length() > 1 ? "," : "").append("{\"id\":").append(d[0])
                        .append(",\"id_str\":\"").append(d[0]).append("\",\"doorbot_id\":").append(DOORBELL).append(",\"kind\":\"ding\"}");
                    NamedHosts.reply(x, 200, list.append("]").toString());
                    break;
                }
                default:
                    if (path.equals("/clients_api/snapshots/image/" + DOORBELL)) NamedHosts.reply(x, 200, porch(), "image/jpeg");
                    else NamedHosts.reply(x, 404, NamedHosts.error("Not here."));
            }
        }

        void token(HttpExchange x, String body) throws Exception {
            if (NamedHosts.field(body, "grant_type").equals("refresh_token")) {
                if (!refresh.contains(NamedHosts.field(body, "refresh_token"))) { NamedHosts.reply(x, 401, NamedHosts.error("invalid_grant")); return; }
                String a = java.util.UUID.randomUUID().toString();
                access.add(a);
                NamedHosts.reply(x, 200, "{\"access_token\":\"" + a + "\",\"expires_in\":3600}");
                return;
            }
            if (!NamedHosts.field(body, "username").equalsIgnoreCase(EMAIL) || !NamedHosts.field(body, "password").equals(PASS)) { NamedHosts.reply(x, 401, NamedHosts.error("invalid_grant")); return; }
            String given = x.getRequestHeaders().getFirst("2fa-code");
            if (given == null) {
                code = String.format("%06d", new java.security.SecureRandom().nextInt(1_000_000));
                Files.writeString(NamedHosts.file("ring", "code.txt").toPath(), code + "\n");
                System.out.println("Ring's code for " + EMAIL + ": " + code);
                NamedHosts.reply(x, 412, "{\"next_time_in_secs\":60,\"phone\":\"+44 ••• ••• 789\",\"tsv_state\":\"sms\"}");
                return;
            }
            if (code.isEmpty() || !given.equals(code)) { NamedHosts.reply(x, 400, NamedHosts.error("Verification Code is invalid or expired")); return; }
            code = "";
            String r = java.util.UUID.randomUUID().toString();
            refresh.add(r);
            NamedHosts.reply(x, 200, "{\"refresh_token\":\"" + r + "\",\"access_token\":\"-\",\"expires_in\":3600}");
        }

        /** The doorbell's picture: a door in its frame. */
        static byte[] porch() throws IOException {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(640, 360, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(new java.awt.Color(200, 190, 170));
            g.fillRect(0, 0, 640, 360);
            g.setColor(new java.awt.Color(30, 80, 50));
            g.fillRect(250, 60, 140, 300);
            g.setColor(java.awt.Color.ORANGE);
            g.fillOval(360, 200, 16, 16);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        }
    }
}
