/*
 * Stand-in for the art data server (data.arthaus.example, artdata.example) and the stats server
 * (stats.example) that the app calls over HTTP. Those servers are not rebuilt here: this small
 * JDK-only program answers the same paths on a loopback port, from its own data files
 * (artworks.tsv: the artworks of the app's database; living_artists.tsv: a few made-up living
 * artists). The app keeps its URLs; run it with http.proxyHost=127.0.0.1 and
 * http.proxyPort=<port>, and every http:// request comes here, answered by path whatever the host.
 *
 *   java stubs/artdata/ArtDataServer.java [port]      (0 or none = a free port; prints "port N")
 *   ArtDataServer.start(port) / server.stop(0)        (in-process, from a test)
 *
 * The data folder is the system property artdata.dir, default stubs/artdata (from /work/main).
 *
 * Paths:
 *   /data/artworks/ldpi/<title_var>.jpg                100 px placeholder JPEG (404 if unknown)
 *   /data/artworks/mdpi|hdpi/<artist_var>/<title_var>.jpg  400 / 800 px
 *   /stats/ergsart.php, /stats/collect.php, /stats/stats.php   ?ErgsArt_feature=&ErgsArt_data_var=
 *       adds one to count(feature, data_var)
 *   /data/stats/data_stats.txt       "total;this month;last 7 days;today" of the view counts
 *   /api/data_artworks_stats.php     ErgsArt_feature (view|download|promoted_by_user), ErgsArt_nb
 *   /api/ergsart_palette.php         ErgsArt_nb, color_red, color_green, color_blue
 *   /api/data_visual.php             ErgsArt_feature = a type_var, ErgsArt_nb
 *   /api/data_artworks_artists.php   ErgsArt_feature (artist|list_artists|artist_infos),
 *                                    ErgsArt_name (optional), ErgsArt_nb
 * An unknown feature answers [{"error":"1","error_type":...,"error_message":...}].
 */

package artdata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class ArtDataServer {

    /** One line of artworks.tsv, or a living artist's artwork (then info holds its fields). */
    static final class Artwork {
        String titleVar, artistVar, title, date, colour, type;
        Map<String, String> info;
    }

    /** title_var -> artwork, in file order: the app's artworks, then the living artists' ones. */
    static volatile Map<String, Artwork> artworks = new LinkedHashMap<>();
    /** The app's artworks only (artworks.tsv), in file order. */
    static volatile List<Artwork> dbArtworks = new ArrayList<>();
    /** Living artists (name_var -> fields), in file order. */
    static volatile Map<String, Map<String, String>> livingArtists = new LinkedHashMap<>();

    static final Map<String, AtomicInteger> COUNTS = new ConcurrentHashMap<>();
    static final Map<LocalDate, AtomicInteger> VIEWS_BY_DAY = new ConcurrentHashMap<>();
    static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();

    static final List<String> STATS_FEATURES = Arrays.asList("view", "download", "promoted_by_user");
    static final String[] ARTIST_FIELDS = {"name_var", "full_name", "alias", "art_movement", "statement",
            "press_release", "events", "full_contacts", "contact_email", "website"};
    static final String[] ARTWORK_FIELDS = {"artist_var", "title_var", "title", "date_completion", "art_movement",
            "medium", "dimension", "location", "prices", "description", "information", "exhibition_name",
            "exhibition_end", "direct_link", "colour"};

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = start(port);
        System.out.println("port " + server.getAddress().getPort());
        System.out.flush();
    }

    /** Loads the data files and starts serving on 127.0.0.1:port (0 = a free port). Stop with stop(0). */
    public static HttpServer start(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        load(dataDir());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", ArtDataServer::handle);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "artdata");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
        return server;
    }

    /** How many pings (feature, data_var) received since start or resetCounts(). */
    public static int count(String feature, String dataVar) {
        AtomicInteger n = COUNTS.get(feature + "\t" + dataVar);
        return n == null ? 0 : n.get();
    }

    /** The sum of count(feature, *). */
    public static int total(String feature) {
        int sum = 0;
        for (Map.Entry<String, AtomicInteger> e : COUNTS.entrySet()) {
            if (e.getKey().startsWith(feature + "\t")) {
                sum += e.getValue().get();
            }
        }
        return sum;
    }

    public static void resetCounts() {
        COUNTS.clear();
        VIEWS_BY_DAY.clear();
    }

    /** The title_vars of the app's artworks (artworks.tsv), in file order. */
    public static List<String> titleVars() {
        List<String> list = new ArrayList<>();
        for (Artwork a : dbArtworks) {
            list.add(a.titleVar);
        }
        return list;
    }

    static Path dataDir() {
        String dir = System.getProperty("artdata.dir");
        if (dir != null && !dir.isEmpty()) {
            return Paths.get(dir);
        }
        Path def = Paths.get("stubs", "artdata");
        // started from inside stubs/artdata
        if (!Files.exists(def.resolve("artworks.tsv")) && Files.exists(Paths.get("artworks.tsv"))) {
            return Paths.get(".");
        }
        return def;
    }

    static synchronized void load(Path dir) throws IOException {
        Map<String, Artwork> all = new LinkedHashMap<>();
        List<Artwork> db = new ArrayList<>();
        for (String[] f : rows(dir.resolve("artworks.tsv"))) {
            Artwork a = new Artwork();
            a.titleVar = f[0];
            a.artistVar = f[1];
            a.title = f[2];
            a.date = f[3];
            a.colour = f[4];
            a.type = f.length > 5 ? f[5] : "";
            all.put(a.titleVar, a);
            db.add(a);
        }
        Map<String, Map<String, String>> living = new LinkedHashMap<>();
        for (String[] f : rows(dir.resolve("living_artists.tsv"))) {
            if (f[0].equals("artist")) {
                living.put(f[1], fields(ARTIST_FIELDS, f));
            } else if (f[0].equals("artwork")) {
                Map<String, String> m = fields(ARTWORK_FIELDS, f);
                Artwork a = new Artwork();
                a.titleVar = m.get("title_var");
                a.artistVar = m.get("artist_var");
                a.title = m.get("title");
                a.date = m.get("date_completion");
                a.colour = m.get("colour");
                a.type = "";
                a.info = m;
                all.put(a.titleVar, a);
            }
        }
        artworks = all;
        dbArtworks = db;
        livingArtists = living;
        IMAGES.clear();
    }

    static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    static Map<String, String> fields(String[] names, String[] f) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            m.put(names[i], i + 1 < f.length ? f[i + 1] : "");
        }
        return m;
    }

    // ---------------------------------------------------------------- requests

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex);
            if (path.startsWith("/data/artworks/")) {
                image(ex, path.substring("/data/artworks/".length()));
            } else if (path.equals("/stats/ergsart.php") || path.equals("/stats/collect.php")
                    || path.equals("/stats/stats.php")) {
                ping(ex, q);
            } else if (path.equals("/data/stats/data_stats.txt")) {
                send(ex, 200, "text/plain; charset=utf-8", dataStats().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/data_artworks_stats.php")) {
                json(ex, artworksStats(q));
            } else if (path.equals("/api/ergsart_palette.php")) {
                json(ex, palette(q));
            } else if (path.equals("/api/data_visual.php")) {
                json(ex, visual(q));
            } else if (path.equals("/api/data_artworks_artists.php")) {
                json(ex, livingArtistsApi(q));
            } else {
                text(ex, 404, "not found\n");
            }
        } catch (RuntimeException e) {
            text(ex, 500, "error: " + e + "\n");
        } finally {
            ex.close();
        }
    }

    /** Query parameters, plus those of a form-encoded POST body. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), q);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            try (InputStream in = ex.getRequestBody()) {
                parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), q);
            }
        }
        return q;
    }

    static void parse(String s, Map<String, String> q) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(decode(k).trim(), decode(v).trim());
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static int intParam(Map<String, String> q, String name, int def) {
        try {
            return Integer.parseInt(q.getOrDefault(name, ""));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ---------------------------------------------------------------- images

    static void image(HttpExchange ex, String rest) throws IOException {
        String[] p = rest.split("/");
        Artwork a = null;
        int size = 0;
        if (p.length == 2 && p[0].equals("ldpi") && p[1].endsWith(".jpg")) {
            a = artworks.get(p[1].substring(0, p[1].length() - 4));
            size = 100;
        } else if (p.length == 3 && (p[0].equals("mdpi") || p[0].equals("hdpi")) && p[2].endsWith(".jpg")) {
            a = artworks.get(p[2].substring(0, p[2].length() - 4));
            if (a != null && !a.artistVar.equals(p[1])) {
                a = null;
            }
            size = p[0].equals("mdpi") ? 400 : 800;
        }
        if (a == null) {
            text(ex, 404, "no such artwork\n");
            return;
        }
        final int s = size;
        final String colour = a.colour;
        byte[] jpeg = IMAGES.computeIfAbsent(s + "/" + a.titleVar, k -> jpeg(colour, s));
        send(ex, 200, "image/jpeg", jpeg);
    }

    /** A filled ellipse of the colour on a light tint of it. */
    static byte[] jpeg(String hex, int size) {
        Color c = new Color(Integer.parseInt(hex, 16));
        Color bg = new Color(255 - (255 - c.getRed()) / 5, 255 - (255 - c.getGreen()) / 5, 255 - (255 - c.getBlue()) / 5);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(bg);
        g.fillRect(0, 0, size, size);
        g.setColor(c);
        g.fillOval(size / 8, size / 8, size * 3 / 4, size * 3 / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- counts

    static void ping(HttpExchange ex, Map<String, String> q) throws IOException {
        String feature = q.getOrDefault("ErgsArt_feature", "");
        String dataVar = q.getOrDefault("ErgsArt_data_var", "");
        if (feature.isEmpty() || dataVar.isEmpty()) {
            text(ex, 400, "missing ErgsArt_feature or ErgsArt_data_var\n");
            return;
        }
        COUNTS.computeIfAbsent(feature + "\t" + dataVar, k -> new AtomicInteger()).incrementAndGet();
        if (feature.equals("view")) {
            VIEWS_BY_DAY.computeIfAbsent(LocalDate.now(), k -> new AtomicInteger()).incrementAndGet();
        }
        text(ex, 200, "OK\n");
    }

    /** "total;this month;last 7 days;today" of the view pings, e.g. "12;12;12;3". */
    static String dataStats() {
        LocalDate today = LocalDate.now();
        int total = 0, month = 0, week = 0, day = 0;
        for (Map.Entry<LocalDate, AtomicInteger> e : VIEWS_BY_DAY.entrySet()) {
            int n = e.getValue().get();
            LocalDate d = e.getKey();
            total += n;
            if (d.getYear() == today.getYear() && d.getMonth() == today.getMonth()) {
                month += n;
            }
            if (d.isAfter(today.minusDays(7))) {
                week += n;
            }
            if (d.equals(today)) {
                day += n;
            }
        }
        return total + ";" + month + ";" + week + ";" + day;
    }

    // ---------------------------------------------------------------- JSON APIs

    static String error(String type, String message) {
        return "[{\"error\":\"1\",\"error_type\":" + str(type) + ",\"error_message\":" + str(message) + "}]";
    }

    /** The nb artworks with the highest count for the feature (ties in data order), count included. */
    static String artworksStats(Map<String, String> q) {
        String feature = q.getOrDefault("ErgsArt_feature", "");
        if (!STATS_FEATURES.contains(feature)) {
            return error("unknown_feature", "Unknown ErgsArt_feature: " + feature);
        }
        int nb = intParam(q, "ErgsArt_nb", 100);
        List<Artwork> list = new ArrayList<>(dbArtworks);
        list.sort(Comparator.comparingInt((Artwork a) -> count(feature, a.titleVar)).reversed());
        List<String> out = new ArrayList<>();
        for (Artwork a : list.subList(0, Math.max(0, Math.min(nb, list.size())))) {
            out.add(obj("title_var", a.titleVar, "artist_var", a.artistVar, "title", a.title,
                    "stats_number", count(feature, a.titleVar)));
        }
        return arr(out);
    }

    /** The nb artworks whose colour is nearest to (color_red, color_green, color_blue); stats_number = distance. */
    static String palette(Map<String, String> q) {
        String feature = q.getOrDefault("ErgsArt_feature", "");
        if (!feature.equals("palette")) {
            return error("unknown_feature", "Unknown ErgsArt_feature: " + feature);
        }
        int r = intParam(q, "color_red", -1), g = intParam(q, "color_green", -1), b = intParam(q, "color_blue", -1);
        if (r < 0 || g < 0 || b < 0 || r > 255 || g > 255 || b > 255) {
            return error("bad_color", "color_red, color_green and color_blue must be 0 to 255");
        }
        int nb = intParam(q, "ErgsArt_nb", 100);
        List<Artwork> list = new ArrayList<>(dbArtworks);
        list.sort(Comparator.comparingDouble(a -> distance(a.colour, r, g, b)));
        List<String> out = new ArrayList<>();
        for (Artwork a : list.subList(0, Math.max(0, Math.min(nb, list.size())))) {
            out.add(obj("title_var", a.titleVar, "artist_var", a.artistVar, "colour", "#" + a.colour,
                    "stats_number", (int) Math.round(distance(a.colour, r, g, b))));
        }
        return arr(out);
    }

    static double distance(String hex, int r, int g, int b) {
        int c = Integer.parseInt(hex, 16);
        int dr = ((c >> 16) & 0xff) - r, dg = ((c >> 8) & 0xff) - g, db = (c & 0xff) - b;
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    /** The first nb artworks of the type ErgsArt_feature, ranked 1, 2, ... in data order. */
    static String visual(Map<String, String> q) {
        String type = q.getOrDefault("ErgsArt_feature", "");
        int nb = intParam(q, "ErgsArt_nb", 50);
        List<String> out = new ArrayList<>();
        boolean known = false;
        for (Artwork a : dbArtworks) {
            if (!type.isEmpty() && a.type.equals(type)) {
                known = true;
                if (out.size() < nb) {
                    out.add(obj("title_var", a.titleVar, "artist_var", a.artistVar, "type", a.type,
                            "rank", out.size() + 1));
                }
            }
        }
        if (!known) {
            return error("unknown_feature", "Unknown ErgsArt_feature (type): " + type);
        }
        return arr(out);
    }

    static String livingArtistsApi(Map<String, String> q) {
        String feature = q.getOrDefault("ErgsArt_feature", "");
        String name = q.getOrDefault("ErgsArt_name", "").toLowerCase(Locale.ROOT);
        int nb = intParam(q, "ErgsArt_nb", 1);
        List<String> out = new ArrayList<>();
        if (feature.equals("artist")) {
            for (Artwork a : artworks.values()) {
                if (a.info != null && out.size() < nb && (name.isEmpty() || isArtist(livingArtists.get(a.artistVar), name))) {
                    Map<String, String> m = a.info;
                    out.add(obj("artist_var", m.get("artist_var"), "title_var", m.get("title_var"),
                            "title", m.get("title"), "date_completion", m.get("date_completion"),
                            "art_movement", m.get("art_movement"), "medium", m.get("medium"),
                            "dimension", m.get("dimension"), "location", m.get("location"),
                            "prices", m.get("prices"), "description", m.get("description"),
                            "information", m.get("information"), "exhibition_name", m.get("exhibition_name"),
                            "exhibition_end", m.get("exhibition_end"), "direct_link", m.get("direct_link"),
                            "views_alltime", count("view", a.titleVar)));
                }
            }
        } else if (feature.equals("list_artists")) {
            for (Map<String, String> m : livingArtists.values()) {
                boolean match = name.isEmpty() || m.get("full_name").toLowerCase(Locale.ROOT).contains(name)
                        || m.get("name_var").contains(name) || m.get("alias").toLowerCase(Locale.ROOT).contains(name);
                if (match && out.size() < nb) {
                    out.add(obj("artist_name", m.get("full_name"), "artist_name_var", m.get("name_var"),
                            "art_movement", m.get("art_movement"), "alias", m.get("alias")));
                }
            }
        } else if (feature.equals("artist_infos")) {
            for (Map<String, String> m : livingArtists.values()) {
                if ((name.isEmpty() || isArtist(m, name)) && out.size() < nb) {
                    out.add(obj("full_name", m.get("full_name"), "name_var", m.get("name_var"),
                            "alias", m.get("alias"), "art_movement", m.get("art_movement"),
                            "statement", m.get("statement"), "press_release", m.get("press_release"),
                            "events", m.get("events"), "full_contacts", m.get("full_contacts"),
                            "contact_email", m.get("contact_email"), "website", m.get("website")));
                }
            }
        } else {
            return error("unknown_feature", "Unknown ErgsArt_feature: " + feature);
        }
        return arr(out);
    }

    /** name (lower case) is the artist's name_var, alias or full name. */
    static boolean isArtist(Map<String, String> m, String name) {
        return m != null && (m.get("name_var").equals(name) || m.get("alias").toLowerCase(Locale.ROOT).equals(name)
                || m.get("full_name").toLowerCase(Locale.ROOT).equals(name));
    }

    // ---------------------------------------------------------------- output

    static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(str((String) kv[i])).append(':');
            sb.append(kv[i + 1] instanceof Integer ? kv[i + 1].toString() : str(String.valueOf(kv[i + 1])));
        }
        return sb.append('}').toString();
    }

    static String arr(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    /** A JSON string, ASCII only (the app reads the answers as ISO-8859-1). */
    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json", body.getBytes(StandardCharsets.US_ASCII));
    }

    static void text(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
