// Stand-in for the Free TV and Plex hosts, which can't be had here. On one loopback port it
// answers, by path:
//   /Free-TV/IPTV/master/playlist.m3u8 and /iptv/countries/<cc>.m3u   the two community lists
//                           (raw.githubusercontent.com and iptv-org.github.io)
//   /my/playlist.m3u        an own playlist link;   /my/guide.xml   an own XMLTV guide link
//   /dp247/Freeview-EPG/master/epg.xml and /epgshare01/epg_ripper_<site>.xml.gz   the suggested
//                           guides, the second zipped; every guide runs from a few hours back
//   /schedule and /schedule/web   TVMaze's day schedules (api.tvmaze.com), with /images/<n>.png
//   /api/v2/pins            plex.tv's link codes; POST /link?code=<code> stands for the person
//                           entering the code at plex.tv/link, after which the pin has a token
//   /library/...            a Plex Media Server (sections, all, children, onDeck, recentlyAdded,
//                           /photo/:/transcode and /library/parts/<key>/file.mp4), answering only
//                           tokens that the link above gave
//   /stream/<n>.ts          the channels' streams: a clip that ffmpeg makes, sent again and again
// The start command starts it on port 8881, and the named-host stand-in passes those hosts on to
// it. Alone: java stubs/FreeTvServer.java [port] (0 picks a free one; the first line printed says
// which). In the program: an own playlist http://127.0.0.1:8881/my/playlist.m3u, a guide
// http://127.0.0.1:8881/my/guide.xml, and Plex at http://127.0.0.1:8881.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * Serves, on one loopback HttpServer, made-up channel playlists, XMLTV guides, day schedules in
 * TVMaze's shape, a Plex sign-in pin flow and a small Plex library, all routed by path in handle.
 * The pin flow keeps shared state: pin makes an id and a four-letter code waiting in codes, a POST
 * to /link turns a waiting code into a token kept in tokens, the pin lookup then reports that
 * token, and plex answers only requests that carry it. Pictures, clips and films are made by
 * ffmpeg on first request and reused from a temporary folder, so ffmpeg must be on the path.
 */
public class FreeTvServer {
    /** id, name, group; the id is also the guide's channel id and names the stream. */
    static final String[][] OWN = {
        {"1", "Loopback One", "News"}, {"2", "Harbour News", "News"}, {"3", "Meadow Kids", "Kids"},
        {"4", "Valley Music", "Music"}, {"5", "Late Lounge", "Adult"}};
    static final String[][] COMMUNITY = {{"6", "Open Parliament", "General"}, {"7", "Coastline TV", "Documentary"}};
    static final String[][] COUNTRY = {{"8", "Hometown Local", "United Kingdom"}, {"9", "Hill Farm Weather", "Weather"}};
    static final String[] SHOWS = {"Early Edition", "The Long Table", "Field Notes", "Night Desk", "Quiz Hour", "Slow Trains"};

    /** ratingKey, type, title, parent ratingKey, year or index, show title. */
    static final String[][] PLEX = {
        {"10", "movie", "The Lantern Keeper", "", "1998", ""}, {"11", "movie", "Salt and Stone", "", "2011", ""},
        {"20", "show", "Allotment Years", "", "2015", ""},
        {"21", "season", "Season 1", "20", "1", "Allotment Years"},
        {"22", "episode", "Digging In", "21", "1", "Allotment Years"}, {"23", "episode", "First Frost", "21", "2", "Allotment Years"}};

    static String base;
    static File media;
    static final Map<String, String> pins = new ConcurrentHashMap<>();
    static final Map<String, String> codes = new ConcurrentHashMap<>();
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        media = Files.createTempDirectory("freetv-standin").toFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), args.length > 0 ? Integer.parseInt(args[0]) : 8881), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", FreeTvServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Free TV and Plex stand-in on " + base);
    }

    static void handle(HttpExchange x) {
        try (x) {
            String path = x.getRequestURI().getPath();
            String query = String.valueOf(x.getRequestURI().getRawQuery());
            boolean post = x.getRequestMethod().equals("POST");
            // Every /iptv/countries/ path gets the same two channels whatever the country code,
            // unlike iptv-org's lists, which differ by country; both guide paths likewise give the
            // one shared guide.
            if (path.equals("/my/playlist.m3u")) send(x, 200, "audio/x-mpegurl", playlist(OWN));
            else if (path.equals("/Free-TV/IPTV/master/playlist.m3u8")) send(x, 200, "audio/x-mpegurl", playlist(COMMUNITY));
            else if (path.startsWith("/iptv/countries/")) send(x, 200, "audio/x-mpegurl", playlist(COUNTRY));
            else if (path.equals("/my/guide.xml") || path.equals("/dp247/Freeview-EPG/master/epg.xml")) send(x, 200, "application/xml", guide());
            else if (path.startsWith("/epgshare01/")) send(x, 200, "application/gzip", gzip(guide()));
            else if (path.startsWith("/schedule")) send(x, 200, "application/json", schedule(query, path.endsWith("/web")));
            else if (path.startsWith("/images/")) send(x, 200, "image/png", Files.readAllBytes(made("picture-" + path.replaceAll("\\D", ""), ".png").toPath()));
            else if (path.equals("/api/v2/pins") && post) pin(x);
            else if (path.startsWith("/api/v2/pins/")) {
                String id = path.substring(13), code = pins.get(id);
                if (code == null) send(x, 404, "application/json", "{}");
                else send(x, 200, "application/json", "{\"id\":" + id + ",\"code\":\"" + code + "\",\"authToken\":" + (codes.containsKey(code) && !codes.get(code).isEmpty() ? "\"" + codes.get(code) + "\"" : "null") + "}");
            } else if (path.equals("/link")) link(x, query, post);
            else if (path.startsWith("/stream/")) live(x, path.replaceAll("\\D", ""));
            else if (path.startsWith("/library/") || path.startsWith("/photo/")) plex(x, path, query);
            else send(x, 404, "text/plain", "not here");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String playlist(String[][] channels) {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String[] c : channels) {
            m3u.append("#EXTINF:-1 tvg-id=\"ch").append(c[0]).append(".loop\" tvg-logo=\"").append(base).append("/images/").append(c[0])
                .append(".png\" group-title=\"").append(c[2]).append("\",").append(c[1]).append('\n').append(base).append("/stream/").append(c[0]).append(".ts\n");
        }
        return m3u.toString();
    }

    /** Half-hour shows for every channel, from three hours back to a day ahead. */
    static String guide() {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");
        ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC).withMinute(0).withSecond(0).withNano(0).minusHours(3);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (String[][] list : List.of(OWN, COMMUNITY, COUNTRY)) for (String[] c : list) {
            xml.append("<channel id=\"ch").append(c[0]).append(".loop\"><display-name>").append(c[1]).append("</display-name></channel>\n");
        }
        for (String[][] list : List.of(OWN, COMMUNITY, COUNTRY)) for (String[] c : list) {
            for (int i = 0; i < 54; i++) {
                ZonedDateTime at = start.plusMinutes(30L * i);
                xml.append("<programme start=\"").append(f.format(at)).append("\" stop=\"").append(f.format(at.plusMinutes(30)))
                    .append("\" channel=\"ch").append(c[0]).append(".loop\"><title>").append(SHOWS[(i + Integer.parseInt(c[0])) % SHOWS.length])
                    .append("</title></programme>\n");
            }
        }
        return xml.append("</tv>\n").toString();
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) { out.write(text.getBytes(StandardCharsets.UTF_8)); }
        return bytes.toByteArray();
    }

    /** The day's episodes: the UK feed gives the show directly, the web feed under _embedded. */
    static String schedule(String query, boolean web) {
        // The date has to be in the query: without it the whole query is left as it is,
        // LocalDate.parse throws and the request is closed with no reply, whereas TVMaze falls
        // back to the current day; a country parameter is ignored here, though TVMaze filters by
        // it.
        String date = query.replaceAll(".*date=([0-9-]{10}).*", "$1");
        int day = (int) (LocalDate.parse(date).toEpochDay() % 5);
        String[] names = web ? new String[] {"Harbour Lights", "The Quiet Orchard"} : new String[] {"Bramble Lane", "Pier Street"};
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < names.length; i++) {
            String show = "{\"id\":" + (web ? 900 : 800) + i + ",\"name\":\"" + names[i] + "\",\"image\":{\"medium\":\"https://api.tvmaze.com/images/" + (web ? 90 : 80) + i + ".png\"}}";
            json.append(i > 0 ? "," : "").append("{\"airdate\":\"").append(date).append("\",\"season\":2,\"number\":").append(day + 1)
                .append(web ? ",\"_embedded\":{\"show\":" + show + "}}" : ",\"show\":" + show + "}");
        }
        return json.append("]").toString();
    }

    static void pin(HttpExchange x) throws IOException {
        // A pin never expires here, despite the expiresIn it reports, unlike plex.tv, which drops
        // a pin once that time has passed.
        String id = String.valueOf(1000 + pins.size());
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt((int) (Math.random() * 32)));
        pins.put(id, code.toString());
        codes.put(code.toString(), "");
        send(x, 201, "application/json", "{\"id\":" + id + ",\"code\":\"" + code + "\",\"expiresIn\":900}");
    }

    /** plex.tv/link: a form, and the code sent from it links the pin that holds it. */
    static void link(HttpExchange x, String query, boolean post) throws IOException {
        String code = query.replaceAll(".*code=([A-Za-z0-9]+).*", "$1").toUpperCase();
        if (post && "".equals(codes.get(code))) {
            String token = "token-" + code + "-" + Long.toHexString(System.nanoTime());
            tokens.add(token);
            codes.put(code, token);
            send(x, 200, "text/plain", "Linked.");
        } else if (post) send(x, 404, "text/plain", "That code isn't waiting to be linked.");
        else send(x, 200, "text/html", "<form method=post><input name=code><button>Link</button></form>");
    }

    static void plex(HttpExchange x, String path, String query) throws Exception {
        String token = x.getRequestHeaders().getFirst("X-Plex-Token");
        if (token == null) token = query.replaceAll(".*X-Plex-Token=([^&]+).*", "$1");
        if (!tokens.contains(token)) {
            send(x, 401, "text/plain", "Unauthorized");
            return;
        }
        if (path.startsWith("/photo/")) {
            send(x, 200, "image/png", Files.readAllBytes(made("picture-" + query.replaceAll(".*thumb%2F(\\d+).*", "$1").replaceAll("\\D", ""), ".png").toPath()));
        } else if (path.startsWith("/library/parts/")) {
            // Films and episodes answer byte ranges, as VLC asks for them over http.
            File file = made("film-" + path.replaceAll("\\D", ""), ".mp4");
            long size = file.length(), from = 0;
            String range = x.getRequestHeaders().getFirst("Range");
            // Only the start of a Range is read: the reply always runs to the end of the file,
            // even when the request names an end byte, which standard HTTP range handling would
            // honour by sending just the bytes asked for.
            if (range != null && range.matches("bytes=\\d+-.*")) from = Math.min(Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1")), size);
            x.getResponseHeaders().set("Content-Type", "video/mp4");
            x.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range != null) x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
            x.sendResponseHeaders(range != null ? 206 : 200, size - from);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = x.getResponseBody()) {
                in.seek(from);
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
        } else if (path.equals("/library/sections")) {
            send(x, 200, "application/json", "{\"MediaContainer\":{\"Directory\":[{\"key\":\"1\",\"type\":\"movie\",\"title\":\"Films\"},"
                + "{\"key\":\"2\",\"type\":\"show\",\"title\":\"TV Shows\"},{\"key\":\"3\",\"type\":\"artist\",\"title\":\"Music\"}]}}");
        } else {
            String wanted = path.equals("/library/sections/1/all") ? "movie/" : path.equals("/library/sections/2/all") ? "show/"
                : path.equals("/library/onDeck") ? "episode/21" : path.equals("/library/recentlyAdded") ? "movie/"
                : path.matches("/library/metadata/\\d+/children") ? "/" + path.split("/")[3] : "none";
            StringBuilder json = new StringBuilder("{\"MediaContainer\":{\"Metadata\":[");
            String comma = "";
            for (String[] p : PLEX) {
                boolean take = wanted.endsWith("/") ? p[1].equals(wanted.replace("/", "")) : wanted.equals(p[1] + "/" + p[3]) || wanted.equals("/" + p[3]);
                if (!take) continue;
                boolean playable = p[1].equals("movie") || p[1].equals("episode");
                json.append(comma).append("{\"ratingKey\":\"").append(p[0]).append("\",\"type\":\"").append(p[1]).append("\",\"title\":\"").append(p[2])
                    .append("\",\"thumb\":\"/library/metadata/").append(p[0]).append("/thumb/").append(p[0]).append("\",")
                    .append(p[1].equals("movie") || p[1].equals("show") ? "\"year\":" + p[4] : "\"index\":" + p[4])
                    .append(p[1].equals("episode") ? ",\"parentIndex\":1,\"grandparentTitle\":\"" + p[5] + "\"" : "")
                    .append(playable ? ",\"Media\":[{\"Part\":[{\"key\":\"/library/parts/" + p[0] + "/file.mp4\"}]}]" : "").append("}");
                comma = ",";
            }
            send(x, 200, "application/json", json.append("]}}").toString());
        }
    }

    /** A live channel never ends: the clip goes again and again, at about the pace it plays. */
    static void live(HttpExchange x, String id) throws Exception {
        byte[] clip = Files.readAllBytes(made("live-" + id, ".ts").toPath());
        x.getResponseHeaders().set("Content-Type", "video/mp2t");
        x.sendResponseHeaders(200, 0);
        long start = System.currentTimeMillis(), sent = 0;
        try (OutputStream out = x.getResponseBody()) {
            while (true) {
                for (int at = 0; at < clip.length; at += 188 * 64) {
                    int n = Math.min(188 * 64, clip.length - at);
                    long due = (sent + n) * 10_000L / clip.length - 3000 - (System.currentTimeMillis() - start);
                    if (due > 0) Thread.sleep(due);
                    out.write(clip, at, n);
                    sent += n;
                }
                out.flush();
            }
        } catch (IOException hungUp) {
            // The player stopped.
        }
    }

    /**
     * A ten-second clip, a film (150 seconds, so that leaving one early doesn't count as watched to
     * the end), or a plain coloured picture, made by ffmpeg the first time.
     */
    static synchronized File made(String name, String type) throws Exception {
        File out = new File(media, name + type);
        if (out.isFile()) return out;
        String look = "color=c=0x" + Integer.toHexString(0x404040 + Math.abs(name.hashCode()) % 0xa0a0a0);
        List<String> cmd = type.equals(".png")
            ? List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", look + ":size=200x300", "-frames:v", "1", out.getPath())
            : List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x180:rate=10", "-f", "lavfi",
                "-i", "sine=frequency=520:sample_rate=44100", "-t", type.equals(".ts") ? "10" : "150",
                "-c:v", type.equals(".ts") ? "mpeg2video" : "mpeg4", "-b:v", "300k", "-c:a", type.equals(".ts") ? "mp2" : "aac", "-b:a", "64k",
                "-f", type.equals(".ts") ? "mpegts" : "mp4", "-movflags", "+faststart", out.getPath());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        if (p.waitFor() != 0) throw new IOException("ffmpeg failed for " + out.getName());
        return out;
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }
}
