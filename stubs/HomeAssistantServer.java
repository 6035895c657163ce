// Stand-in for a Home Assistant hub on the home network, which can't be had here. It answers the
// REST API with a long-lived token (GET /api/states; POST /api/services/<domain>/<service> with
// entity_id and brightness_pct) from its own small house below, keeping each thing's state, and
// takes webhooks (/api/webhook/<id>, no token, as Home Assistant does), which a home button or
// scene may call; each call is printed with its count. Loopback only. Start: java stubs/HomeAssistantServer.java [port] [token]
// (port 0 picks a free one; the first line printed says which). Then in the program's Settings ›
// Smart home: address http://127.0.0.1:8123, token stand-in-token.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HomeAssistantServer {

    /** One thing in the house: its state, brightness 0-255 (lights) and attributes. */
    static class Thing {
        final String name, unit;
        String state;
        Integer brightness;
        Thing(String name, String state, Integer brightness, String unit) {
            this.name = name; this.state = state; this.brightness = brightness; this.unit = unit;
        }
    }

    static final Map<String, Thing> house = new LinkedHashMap<>();
    static final Map<String, Integer> hooks = new ConcurrentHashMap<>();
    static String token;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        token = args.length > 1 ? args[1] : "stand-in-token";
        house.put("light.living_room", new Thing("Living room lamp", "on", 204, ""));
        house.put("light.kitchen", new Thing("Kitchen ceiling", "off", null, ""));
        house.put("switch.fan_plug", new Thing("Fan plug", "off", null, ""));
        house.put("input_boolean.guest_mode", new Thing("Guest mode", "off", null, ""));
        house.put("scene.movie_time", new Thing("Movie time", "scening", null, ""));
        house.put("script.goodnight", new Thing("Goodnight", "off", null, ""));
        house.put("sensor.living_room_temperature", new Thing("Living room temperature", "21.5", null, "°C"));
        house.put("binary_sensor.front_door", new Thing("Front door", "off", null, ""));
        house.put("lock.front_door", new Thing("Front door lock", "locked", null, ""));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", HomeAssistantServer::answer);
        server.start();
        System.out.println("Home Assistant stand-in at http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    static void answer(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = x.getRequestMethod().equals("POST");
            if (path.startsWith("/api/webhook/")) {
                int count = hooks.merge(path.substring(13), 1, Integer::sum);
                System.out.println("Webhook " + path.substring(13) + " called (" + count + ")");
                send(x, 200, "");
                return;
            }
            if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                send(x, 401, "401: Unauthorized");
                return;
            }
            Matcher service = Pattern.compile("/api/services/([a-z_]+)/([a-z_]+)").matcher(path);
            if (path.equals("/api/states") && !post) send(x, 200, states(null));
            else if (service.matches() && post) {
                String id = field(body, "entity_id");
                String done = call(service.group(1), service.group(2), id, field(body, "brightness_pct"));
                if (done == null) send(x, 400, "{\"message\":\"Service not found.\"}");
                else send(x, 200, states(done));
            } else send(x, 404, "404: Not Found");
        }
    }

    /** Carries out a service on one thing; gives the things it changed, or null when there's no such service. */
    static synchronized String call(String domain, String service, String id, String brightnessPct) {
        Thing thing = house.get(id);
        if (thing == null || !id.startsWith(domain + ".")) return null;
        if (domain.equals("scene") || domain.equals("script")) {
            if (!service.equals("turn_on")) return null;
            if (id.equals("scene.movie_time")) {
                house.get("light.living_room").state = "on";
                house.get("light.living_room").brightness = 51;
                house.get("light.kitchen").state = "off";
            } else {
                // Goodnight: everything that switches goes off.
                house.forEach((key, t) -> {
                    if (key.matches("(light|switch|input_boolean)\\..*")) { t.state = "off"; t.brightness = null; }
                });
            }
            System.out.println("Ran " + id);
            return id;
        }
        if (!service.equals("turn_on") && !service.equals("turn_off") && !service.equals("toggle")) return null;
        boolean on = service.equals("toggle") ? !thing.state.equals("on") : service.equals("turn_on");
        thing.state = on ? "on" : "off";
        if (domain.equals("light")) {
            if (on && !brightnessPct.isEmpty()) thing.brightness = Math.round(Integer.parseInt(brightnessPct) * 255 / 100f);
            else if (on && thing.brightness == null) thing.brightness = 255;
            else if (!on) thing.brightness = null;
        }
        System.out.println(thing.name + " " + thing.state + (thing.brightness != null ? " at " + thing.brightness + "/255" : ""));
        return id;
    }

    /** The states of everything, or of one thing, as Home Assistant lists them. */
    static synchronized String states(String only) {
        StringBuilder out = new StringBuilder("[");
        house.forEach((id, t) -> {
            if (only != null && !only.equals(id)) return;
            if (out.length() > 1) out.append(',');
            out.append("{\"entity_id\":\"").append(id).append("\",\"state\":\"").append(t.state)
                .append("\",\"attributes\":{\"friendly_name\":\"").append(t.name).append('"');
            if (id.startsWith("light.")) out.append(",\"brightness\":").append(t.brightness == null ? "null" : t.brightness);
            if (!t.unit.isEmpty()) out.append(",\"unit_of_measurement\":\"").append(t.unit).append('"');
            out.append("}}");
        });
        return out.append(']').toString();
    }

    /** A string or number field of flat JSON, as its text ("" when absent). */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|[-\\w.]+)").matcher(json);
        if (!m.find()) return "";
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    static void send(HttpExchange x, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", text.startsWith("[") || text.startsWith("{") ? "application/json" : "text/plain");
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) x.getResponseBody().write(bytes);
    }
}
