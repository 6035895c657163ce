// Stand-in for an IPTV provider's Xtream Codes server, which can't be had here. It answers
// player_api.php (account, categories, channels, films, series, info and the short guide with
// base64 titles) from its own small catalogue below, and serves /live/, /movie/ and /series/
// stream files that ffmpeg makes on first request, plus plain logos and posters.
// Loopback only. Start: java stubs/XtreamServer.java [port] [user] [password]
// (port 0 picks a free one; the first line printed says which). Then set it in the program's
// Settings › IPTV, e.g. server http://127.0.0.1:8880, user demo, password demo.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class XtreamServer {

    record Category(String id, String name) {}
    record Channel(String id, int num, String name, String category, String[] shows) {}
    record Title(String id, String name, String category, String rating, long added, String plot) {}
    record Episode(String id, String series, int season, int number, String title) {}

    static final List<Category> LIVE_CATS = List.of(new Category("1", "News"), new Category("2", "Kids"), new Category("3", "Sport"));
    static final List<Channel> CHANNELS = List.of(
        new Channel("101", 1, "Loopback News", "1", new String[] {"Morning Headlines", "Business Today", "World Desk", "Local Roundup"}),
        new Channel("102", 2, "Harbour Weather", "1", new String[] {"Tides and Winds", "The Long Forecast", "Coastal Watch"}),
        new Channel("201", 3, "Cartoon Corner", "2", new String[] {"Sock Puppets", "Tiny Trains", "Story Time", "Bedtime Songs"}),
        new Channel("301", 4, "Pitchside", "3", new String[] {"Match of the Week", "Goals Galore", "The Dugout"}));

    static final List<Category> VOD_CATS = List.of(new Category("10", "Drama"), new Category("11", "Family"));
    static final List<Title> MOVIES = List.of(
        new Title("1001", "The Quiet Lighthouse", "10", "15", 1_700_000_300L, "A keeper and a storm that will not end."),
        new Title("1002", "Paper Boats", "11", "U", 1_700_000_200L, "Two children race paper boats down the river."),
        new Title("1003", "Night Train to Nowhere", "10", "12", 1_700_000_100L, "Strangers share a sleeper carriage."));

    static final List<Category> SERIES_CATS = List.of(new Category("20", "Comedy"), new Category("21", "Documentary"));
    static final List<Title> SERIES = List.of(
        new Title("2001", "Flatmates", "20", "15", 1_700_000_250L, "Four friends, one kitchen."),
        new Title("2002", "Rivers of the North", "21", "PG", 1_700_000_150L, "Following three rivers to the sea."));
    static final List<Episode> EPISODES = List.of(
        new Episode("5001", "2001", 1, 1, "The Lease"), new Episode("5002", "2001", 1, 2, "The Rota"),
        new Episode("5003", "2001", 2, 1, "The Party"), new Episode("5004", "2001", 2, 2, "The Move"),
        new Episode("5101", "2002", 1, 1, "Source"), new Episode("5102", "2002", 1, 2, "Valley"),
        new Episode("5103", "2002", 1, 3, "Estuary"));

    static final int LIVE_SECONDS = 10;
    static final long SLOT = 300;
    static String user = "demo";
    static String password = "demo";
    static String base;
    static File media;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8880;
        if (args.length > 1) user = args[1];
        if (args.length > 2) password = args[2];
        media = Files.createTempDirectory("xtream-standin").toFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", XtreamServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Xtream stand-in on " + base + " (user " + user + ", password " + password + ")");
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/player_api.php")) {
                send(ex, 200, "application/json", api(query(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", picture(path.substring(5).replace(".png", "")));
            } else if (path.startsWith("/live/") || path.startsWith("/movie/") || path.startsWith("/series/")) {
                stream(ex, path.split("/"));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (IOException e) {
            // The player hung up; nothing to tell.
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        } finally {
            ex.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static String api(Map<String, String> q) {
        boolean known = user.equals(q.get("username")) && password.equals(q.get("password"));
        // A real panel answers a bad login with auth 0 whatever was asked.
        if (!known) return "{\"user_info\":{\"auth\":0}}";
        String action = q.getOrDefault("action", "");
        String cat = q.get("category_id");
        switch (action) {
            case "": {
                // The account is fixed for the one configured user: always Active, one connection,
                // and an expiry worked out afresh on each call as 180 days from now, not a date
                // the panel stores.
                long expires = System.currentTimeMillis() / 1000 + 180L * 24 * 3600;
                return "{\"user_info\":{\"username\":" + js(user) + ",\"auth\":1,\"status\":\"Active\",\"exp_date\":\"" + expires
                    + "\",\"max_connections\":\"1\"},\"server_info\":{\"url\":\"127.0.0.1\"}}";
            }
            case "get_live_categories": return categories(LIVE_CATS);
            case "get_vod_categories": return categories(VOD_CATS);
            case "get_series_categories": return categories(SERIES_CATS);
            case "get_live_streams": {
                List<String> rows = new ArrayList<>();
                for (Channel c : CHANNELS) if (cat == null || cat.equals(c.category)) rows.add("{\"num\":" + c.num + ",\"name\":" + js(c.name)
                    + ",\"stream_type\":\"live\",\"stream_id\":" + c.id + ",\"stream_icon\":" + js(base + "/img/" + c.id + ".png")
                    + ",\"category_id\":" + js(c.category) + ",\"added\":\"1700000000\"}");
                return "[" + String.join(",", rows) + "]";
            }
            case "get_vod_streams": {
                List<String> rows = new ArrayList<>();
                int n = 1;
                for (Title m : MOVIES) if (cat == null || cat.equals(m.category)) rows.add("{\"num\":" + n++ + ",\"name\":" + js(m.name)
                    + ",\"stream_type\":\"movie\",\"stream_id\":" + m.id + ",\"stream_icon\":" + js(base + "/img/" + m.id + ".png")
                    + ",\"category_id\":" + js(m.category) + ",\"added\":\"" + m.added + "\",\"container_extension\":\"mp4\"}");
                return "[" + String.join(",", rows) + "]";
            }
            case "get_series": {
                List<String> rows = new ArrayList<>();
                int n = 1;
                for (Title s : SERIES) if (cat == null || cat.equals(s.category)) rows.add("{\"num\":" + n++ + ",\"name\":" + js(s.name)
                    + ",\"series_id\":" + s.id + ",\"cover\":" + js(base + "/img/" + s.id + ".png")
                    + ",\"category_id\":" + js(s.category) + ",\"last_modified\":\"" + s.added + "\"}");
                return "[" + String.join(",", rows) + "]";
            }
            case "get_vod_info": {
                Title m = find(MOVIES, q.get("vod_id"));
                if (m == null) return "{\"info\":[],\"movie_data\":[]}";
                // Beyond name, picture, plot and age rating, every film gets the same fixed
                // details (release date, rating 7.1, 150 seconds, genre, director, cast), where a
                // real panel sends each film's own.
                return "{\"info\":{\"name\":" + js(m.name) + ",\"movie_image\":" + js(base + "/img/" + m.id + ".png") + ",\"plot\":" + js(m.plot)
                    + ",\"releasedate\":\"2021-05-01\",\"rating\":\"7.1\",\"duration_secs\":150,\"genre\":\"Drama\",\"director\":\"A. Standin\""
                    + ",\"cast\":\"Sam Loopback, Jo Localhost\",\"mpaa_rating\":" + js(m.rating) + "},\"movie_data\":{\"stream_id\":" + m.id
                    + ",\"name\":" + js(m.name) + ",\"container_extension\":\"mp4\"}}";
            }
            case "get_series_info": {
                Title s = find(SERIES, q.get("series_id"));
                if (s == null) return "{\"info\":{},\"episodes\":{}}";
                Map<Integer, List<String>> seasons = new java.util.TreeMap<>();
                for (Episode e : EPISODES) if (e.series.equals(s.id)) seasons.computeIfAbsent(e.season, k -> new ArrayList<>())
                    .add("{\"id\":\"" + e.id + "\",\"episode_num\":" + e.number + ",\"title\":" + js(e.title) + ",\"container_extension\":\"mp4\"}");
                List<String> parts = new ArrayList<>();
                seasons.forEach((k, v) -> parts.add("\"" + k + "\":[" + String.join(",", v) + "]"));
                return "{\"info\":{\"name\":" + js(s.name) + ",\"cover\":" + js(base + "/img/" + s.id + ".png") + ",\"plot\":" + js(s.plot)
                    + ",\"age\":" + js(s.rating) + "},\"episodes\":{" + String.join(",", parts) + "}}";
            }
            case "get_short_epg": return guide(q.get("stream_id"), Integer.parseInt(q.getOrDefault("limit", "4")));
            case "get_simple_data_table": return guide(q.get("stream_id"), 12);
            default: return "[]";
        }
    }

    static String categories(List<Category> list) {
        List<String> rows = new ArrayList<>();
        for (Category c : list) rows.add("{\"category_id\":" + js(c.id) + ",\"category_name\":" + js(c.name) + ",\"parent_id\":0}");
        return "[" + String.join(",", rows) + "]";
    }

    static <T> T find(List<T> list, String id) {
        for (T t : list) {
            String own = t instanceof Title x ? x.id : ((Channel) t).id;
            if (own.equals(id)) return t;
        }
        return null;
    }

    /**
     * Five-minute slots from the current one on, titles in base64 as a real panel sends them; so
     * a programme always starts within minutes, to book, record, link as a series or be reminded of.
     */
    static String guide(String id, int limit) {
        Channel c = CHANNELS.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
        if (c == null) return "{\"epg_listings\":[]}";
        long slot = System.currentTimeMillis() / 1000 / SLOT * SLOT;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < limit; i++) {
            long start = slot + i * SLOT;
            String title = c.shows[(int) ((start / SLOT) % c.shows.length)];
            rows.add("{\"id\":\"" + c.id + i + "\",\"title\":" + js(b64(title)) + ",\"description\":" + js(b64(title + " on " + c.name + "."))
                + ",\"start_timestamp\":\"" + start + "\",\"stop_timestamp\":\"" + (start + SLOT) + "\"}");
        }
        return "{\"epg_listings\":[" + String.join(",", rows) + "]}";
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String js(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** /live/U/P/ID.ts, /movie/U/P/ID.mp4, /series/U/P/ID.mp4 */
    static void stream(HttpExchange ex, String[] parts) throws Exception {
        if (parts.length != 5 || !parts[2].equals(user) || !parts[3].equals(password)) {
            send(ex, 403, "text/plain", "forbidden".getBytes());
            return;
        }
        String kind = parts[1];
        String id = parts[4].replaceAll("\\..*", "");
        boolean exists = kind.equals("live") ? CHANNELS.stream().anyMatch(c -> c.id.equals(id))
            : kind.equals("movie") ? find(MOVIES, id) != null : EPISODES.stream().anyMatch(e -> e.id.equals(id));
        if (!exists) {
            send(ex, 404, "text/plain", "no such stream".getBytes());
            return;
        }
        File file = made(kind, id);
        if (kind.equals("live")) {
            // A live channel never ends: the clip is sent again and again until the player hangs
            // up, at about the pace it plays, a few seconds ahead.
            byte[] clip = Files.readAllBytes(file.toPath());
            double perMs = clip.length / (LIVE_SECONDS * 1000.0);
            ex.getResponseHeaders().set("Content-Type", "video/mp2t");
            ex.sendResponseHeaders(200, 0);
            long start = System.currentTimeMillis();
            long sent = 0;
            try (OutputStream out = ex.getResponseBody()) {
                while (true) {
                    for (int at = 0; at < clip.length; at += 188 * 64) {
                        int n = Math.min(188 * 64, clip.length - at);
                        long due = (long) ((sent + n) / perMs) - 3000 - (System.currentTimeMillis() - start);
                        if (due > 0) Thread.sleep(due);
                        out.write(clip, at, n);
                        sent += n;
                    }
                    out.flush();
                }
            }
        }
        // Films and episodes answer byte ranges, so the player can seek and resume.
        long size = file.length();
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            // Only the start of a Range is read, and the rest of the file from there is always
            // sent. A suffix range such as bytes=-500, which HTTP defines as the last 500 bytes,
            // is served from byte 0 here.
            String first = range.substring(6).split("-")[0];
            // A start at or past the end is clamped to the file size and answered with an empty
            // 206, where HTTP answers 416 Range Not Satisfiable.
            if (!first.isEmpty()) from = Math.min(Long.parseLong(first), size);
        }
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        ex.sendResponseHeaders(range != null ? 206 : 200, size - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /** The stream's file, made by ffmpeg the first time it is asked for. */
    static synchronized File made(String kind, String id) throws Exception {
        boolean live = kind.equals("live");
        File out = new File(media, kind + "-" + id + (live ? ".ts" : ".mp4"));
        if (out.isFile()) return out;
        String[] looks = {"testsrc", "smptebars", "testsrc2", "rgbtestsrc", "pal75bars"};
        String look = looks[Math.abs(id.hashCode()) % looks.length];
        // Streams are test patterns with sine tones made by ffmpeg, not real programmes: each live
        // clip lasts 10 seconds and repeats, each film lasts 150 seconds and each episode 40.
        int seconds = live ? LIVE_SECONDS : kind.equals("movie") ? 150 : 40;
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y",
            "-f", "lavfi", "-i", look + "=size=320x180:rate=10",
            "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100"));
        if (live) {
            cmd.addAll(List.of("-t", "" + seconds, "-c:v", "mpeg2video", "-b:v", "300k", "-c:a", "mp2", "-b:a", "64k", "-f", "mpegts"));
        } else {
            // Films and episodes carry two sound tracks and English subtitles, so track choice
            // and preferred languages have something to choose from.
            File subs = new File(media, id + ".srt");
            Files.writeString(subs.toPath(), "1\n00:00:01,000 --> 00:00:30,000\nSubtitles of " + id + "\n");
            cmd.addAll(List.of("-f", "lavfi", "-i", "sine=frequency=660:sample_rate=44100", "-i", subs.getPath(),
                "-map", "0:v", "-map", "1:a", "-map", "2:a", "-map", "3:s", "-t", "" + seconds,
                "-c:v", "mpeg4", "-q:v", "8", "-c:a", "aac", "-b:a", "48k", "-c:s", "mov_text",
                "-metadata:s:a:0", "language=eng", "-metadata:s:a:1", "language=fra", "-metadata:s:s:0", "language=eng",
                "-movflags", "+faststart"));
        }
        cmd.add(out.getPath());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        if (p.waitFor() != 0) throw new IOException("ffmpeg failed for " + out.getName());
        return out;
    }

    /** A plain coloured card with the title on it, as logo or poster. */
    static byte[] picture(String id) throws IOException {
        // An id that matches no channel, film or series still gets a 200 card showing the id
        // itself.
        String name = CHANNELS.stream().filter(c -> c.id.equals(id)).map(Channel::name).findFirst()
            .orElseGet(() -> {
                Title t = find(MOVIES, id);
                if (t == null) t = find(SERIES, id);
                return t == null ? id : t.name;
            });
        BufferedImage image = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((Math.abs(id.hashCode()) % 360) / 360f, 0.5f, 0.55f));
        g.fillRect(0, 0, 200, 300);
        try {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
            int y = 130;
            for (String word : name.split(" ")) {
                g.drawString(word, 14, y);
                y += 26;
            }
        } catch (Throwable noFonts) {
            // Without fonts the card stays plain.
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
