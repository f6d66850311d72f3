// Stand-in for the remote catalogue service, used for local runs and tests (not the real service).
// Run from the project root: java stubs/catalogue/CatalogueServer.java PORT [DATA_DIR]
// Listens on 127.0.0.1:PORT only; the client's remote config is at http://127.0.0.1:PORT/config.
// Every reply is computed from DATA_DIR/catalogue.xml (default stubs/catalogue); balances, history
// and download counts live in memory only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CatalogueServer {
    static final int LETTER_PAGE_SIZE = 5, DEFAULT_LIMIT = 50;
    static final String SID_NAME = "catsid";
    static final String APPINFO = "src/main/resources/org/calmeza/config/appinfo.properties";

    static class Artist { int id; String name; }
    static class Album { int id, year, downloads; long price, trackPrice; String title, source; Artist artist;
        int genre; List<Track> tracks = new ArrayList<>(); }
    static class Track { int id, position, length, bitrate; long price; String title; Artist artist; Album album; Path file; }
    static class Order { Track track; String date; Order(Track t, String d) { track = t; date = d; } }
    static class User { int id; String email, password, name; long balance; boolean subscribed; List<Order> history = new ArrayList<>(); }

    static String serviceName, announceVersion, announceText;
    static final Map<Integer, String> genres = new LinkedHashMap<>(), httpErrors = new LinkedHashMap<>();
    static final Map<Integer, Artist> artists = new LinkedHashMap<>();
    static final Map<Integer, Album> albums = new LinkedHashMap<>();
    static final Map<Integer, Track> tracks = new LinkedHashMap<>();
    static final List<User> users = new ArrayList<>();
    static final Map<String, User> sessions = new HashMap<>();
    static String base;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length < 1) { System.err.println("usage: java stubs/catalogue/CatalogueServer.java PORT [DATA_DIR]"); System.exit(2); }
        int port = Integer.parseInt(args[0]);
        load(Paths.get(args.length > 1 ? args[1] : "stubs/catalogue"));
        base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CatalogueServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.printf("catalogue stand-in on %s/ (config: %s/config): %d artists, %d albums, %d tracks, %d users%n",
            base, base, artists.size(), albums.size(), tracks.size(), users.size());
    }

    // ---------------------------------------------------------------- data file
    static void load(Path dir) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(dir.resolve("catalogue.xml").toFile()).getDocumentElement();
        serviceName = root.getAttribute("name").isEmpty() ? "Local catalogue" : root.getAttribute("name");
        for (Element e : kids(root, "announce")) { announceVersion = e.getAttribute("version"); announceText = e.getTextContent().trim(); }
        for (Element e : kids(root, "http_errors", "error")) httpErrors.put(num(e, "code", 0), e.getTextContent().trim());
        for (Element e : kids(root, "genres", "genre")) genres.put(num(e, "id", 0), e.getTextContent().trim());
        for (Element e : kids(root, "artists", "artist")) {
            Artist a = new Artist(); a.id = num(e, "id", 0); a.name = e.getTextContent().trim(); artists.put(a.id, a);
        }
        List<Path> files;
        try (var s = Files.list(dir)) {
            files = s.filter(p -> p.getFileName().toString().matches("track\\d+\\.mp3")).sorted().collect(Collectors.toList());
        }
        if (files.isEmpty()) throw new IllegalStateException("no track*.mp3 in " + dir);
        for (Element e : kids(root, "albums", "album")) {
            Album al = new Album(); al.id = num(e, "id", 0); al.year = num(e, "year", 0); al.downloads = num(e, "downloads", 0);
            al.artist = artists.get(num(e, "artist", 0)); al.genre = num(e, "genre", 0); al.source = e.getAttribute("source");
            al.price = cents(e.getAttribute("price")); al.trackPrice = cents(e.getAttribute("track_price"));
            al.title = kids(e, "title").get(0).getTextContent().trim();
            for (Element te : kids(e, "track")) {
                Track t = new Track(); t.id = num(te, "id", 0); t.album = al; t.title = te.getTextContent().trim();
                t.position = al.tracks.size() + 1; t.length = num(te, "length", 0); t.bitrate = num(te, "bitrate", 128);
                t.price = te.hasAttribute("price") ? cents(te.getAttribute("price")) : al.trackPrice;
                t.artist = te.hasAttribute("artist") ? artists.get(num(te, "artist", 0)) : al.artist;
                t.file = te.hasAttribute("file") ? dir.resolve(te.getAttribute("file")) : files.get(t.id % files.size());
                al.tracks.add(t); tracks.put(t.id, t);
            }
            albums.put(al.id, al);
        }
        for (Element e : kids(root, "users", "user")) {
            User u = new User(); u.id = num(e, "id", 0); u.email = e.getAttribute("email"); u.password = e.getAttribute("password");
            u.name = e.getAttribute("name"); u.balance = cents(e.getAttribute("balance")); u.subscribed = "1".equals(e.getAttribute("subscribed"));
            for (Element o : kids(e, "order")) u.history.add(new Order(tracks.get(num(o, "track", 0)), o.getAttribute("date")));
            users.add(u);
        }
    }

    static List<Element> kids(Element parent, String... path) {
        List<Element> cur = List.of(parent);
        for (String name : path) {
            List<Element> next = new ArrayList<>();
            for (Element p : cur) {
                NodeList nl = p.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++)
                    if (nl.item(i) instanceof Element && ((Element) nl.item(i)).getTagName().equals(name)) next.add((Element) nl.item(i));
            }
            cur = next;
        }
        return cur;
    }
    static int num(Element e, String attr, int def) { try { return Integer.parseInt(e.getAttribute(attr).trim()); } catch (Exception x) { return def; } }
    static long cents(String s) { return s == null || s.isBlank() ? 0 : new BigDecimal(s.trim()).movePointRight(2).longValueExact(); }
    static String money(long c) { return BigDecimal.valueOf(c, 2).toPlainString(); }

    // ---------------------------------------------------------------- HTTP plumbing
    static class Reply { int status = 200; String type = "text/xml; charset=UTF-8"; byte[] body = new byte[0];
        List<String[]> headers = new ArrayList<>();
        Reply(int s, String t, byte[] b) { status = s; type = t; body = b; } }
    static Reply xml(String s) { return new Reply(200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + s).getBytes(StandardCharsets.UTF_8)); }
    static Reply text(int status, String s) { return new Reply(status, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }
    static Reply html(String title, String body) {
        return new Reply(200, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title)
            + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            synchronized (CatalogueServer.class) { r = route(ex, ex.getRequestURI().getPath(), q); }
        } catch (Exception e) {
            e.printStackTrace();
            r = text(500, "internal error: " + e);
        }
        for (String[] h : r.headers) ex.getResponseHeaders().add(h[0], h[1]);
        ex.getResponseHeaders().set("Content-Type", r.type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(r.status, head || r.body.length == 0 ? -1 : r.body.length);
        if (!head && r.body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(r.body); } catch (IOException ignored) { }
        ex.close();
        System.out.printf("%s %s %s -> %d %d bytes%n", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")),
            ex.getRequestMethod(), ex.getRequestURI(), r.status, r.body.length);
        System.out.flush();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
    static int intParam(Map<String, String> q, String k, int def) { try { return Integer.parseInt(q.get(k).trim()); } catch (Exception e) { return def; } }

    static Reply route(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        Matcher m;
        switch (path) {
            case "/config": return config();
            case "/login": return login(q.getOrDefault("email", ""), q.getOrDefault("pwd_hash", ""));
            case "/genres": return genreList();
            case "/artists": return artistsByLetter(q.getOrDefault("letter", ""), intParam(q, "page", 1));
            case "/genre": return artistsByGenre(intParam(q, "genre_id", 0), intParam(q, "page", 1), intParam(q, "limit", DEFAULT_LIMIT));
            case "/artist": return artistAlbums(intParam(q, "artist_id", 0), intParam(q, "page", 1), intParam(q, "limit", DEFAULT_LIMIT));
            case "/album": return album(intParam(q, "album_id", 0));
            case "/charts/top": return chart(Comparator.comparingInt((Album a) -> -a.downloads).thenComparingInt(a -> a.id), intParam(q, "limit", DEFAULT_LIMIT));
            case "/charts/new": return chart(Comparator.comparingInt((Album a) -> -a.year).thenComparingInt(a -> -a.id), intParam(q, "limit", DEFAULT_LIMIT));
            case "/search": return search(q.getOrDefault("q", ""), intParam(q, "albums_page", 1), intParam(q, "albums_limit", DEFAULT_LIMIT),
                intParam(q, "tracks_page", 1), intParam(q, "tracks_limit", DEFAULT_LIMIT));
            case "/account": return account(session(ex));
            case "/history": return history(session(ex), intParam(q, "page", 1), intParam(q, "limit", DEFAULT_LIMIT));
            case "/download": return downloadStep(session(ex), intParam(q, "track_id", 0));
            case "/upgrade.xml": return announced() ? xml("<upgrade version=\"1\" latest=\"" + esc(announceVersion) + "\"><upgrade_message>"
                + esc(announceText) + "</upgrade_message></upgrade>") : text(404, "no newer version announced");
            case "/support": return announced() ? html(serviceName + " " + announceVersion, "<p>" + esc(announceText) + "</p><p>You run "
                + esc(appVersion()) + ". Install version " + esc(announceVersion) + " from your usual source.</p>") : text(404, "no newer version announced");
            case "/join": return html("Join " + serviceName, "<p>Accounts of this local catalogue are listed in its data file (" + users.size() + " users).</p>");
            case "/remind": return html("Password reminder", "<p>Passwords of this local catalogue are kept in its data file.</p>");
            case "/refill": return html("Refill your balance", "<p>Balances of this local catalogue come from its data file and are reset when the server restarts.</p>");
        }
        if ((m = Pattern.compile("/cover/(\\d+)\\.png").matcher(path)).matches()) return cover(albums.get(Integer.parseInt(m.group(1))));
        if ((m = Pattern.compile("/preview/(\\d+)\\.mp3").matcher(path)).matches()) {
            Track t = tracks.get(Integer.parseInt(m.group(1)));
            return t == null ? text(404, "no such track") : file(t, ex.getRequestHeaders().getFirst("Range"));
        }
        if ((m = Pattern.compile("/file/(\\d+)\\.mp3").matcher(path)).matches()) {
            Track t = tracks.get(Integer.parseInt(m.group(1)));
            User u = session(ex);
            if (t == null) return text(404, "no such track");
            if (u == null || u.history.stream().noneMatch(o -> o.track == t)) return text(403, "log in and order this track first");
            Reply r = file(t, ex.getRequestHeaders().getFirst("Range"));
            r.headers.add(new String[] {"Set-Cookie", "up_traffic=" + money(u.balance) + "; Path=/"});
            return r;
        }
        return text(404, "unknown path " + path);
    }

    // ---------------------------------------------------------------- config, login, session
    static String appVersion() {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(Paths.get(APPINFO), StandardCharsets.UTF_8)) { p.load(r); } catch (IOException ignored) { }
        return p.getProperty("app.version", "1.0").trim();
    }
    static boolean announced() { return announceVersion != null && compareVersions(announceVersion, appVersion()) > 0; }
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? parseOr0(x[i]) : 0, i < y.length ? parseOr0(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }
    static int parseOr0(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }

    static Reply config() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("login_url", base + "/login?email=[email]&pwd_hash=[pwd_hash]&version=[version]&build=[build]");
        p.put("genre_list_url", base + "/genres");
        p.put("browse_letter_url", base + "/artists?letter=[letter]&page=[page]");
        p.put("browse_genre_url", base + "/genre?genre_id=[genre_id]&page=[page]&limit=[limit]");
        p.put("artist_url", base + "/artist?artist_id=[artist_id]&page=[page]&limit=[limit]");
        p.put("album_url", base + "/album?album_id=[album_id]");
        p.put("top_downloads_url", base + "/charts/top?limit=[limit]");
        p.put("new_releases_url", base + "/charts/new?limit=[limit]");
        p.put("search_url", base + "/search?q=[search_query]&albums_page=[albums_page]&tracks_page=[tracks_page]"
            + "&albums_limit=[albums_limit]&tracks_limit=[tracks_limit]&soft=[soft]");
        p.put("download_track_url", base + "/download?track_id=[track_id]");
        p.put("history_url", base + "/history?page=[page]&limit=[limit]");
        p.put("xml_calmeza_account_url", base + "/account");
        p.put("join_url", base + "/join");
        p.put("remind_pwd_url", base + "/remind");
        p.put("refill_url", base + "/refill");
        p.put("version", announced() ? announceVersion : appVersion());
        if (announced()) { p.put("upgrade_xml_url", base + "/upgrade.xml"); p.put("support_host", base + "/support"); }
        StringBuilder sb = new StringBuilder("<data version=\"1\">\n<params>\n");
        p.forEach((k, v) -> sb.append("<param name=\"").append(k).append("\">").append(esc(v)).append("</param>\n"));
        sb.append("</params>\n<http_errors>\n");
        httpErrors.forEach((c, t) -> { if (!t.isEmpty()) sb.append("<error code=\"").append(c).append("\">").append(esc(t)).append("</error>\n"); });
        return xml(sb.append("</http_errors>\n</data>\n").toString());
    }

    static Reply login(String email, String hash) throws Exception {
        if (email.isBlank() || hash.isBlank()) return xml("<login version=\"1\"><error code=\"12\">Please enter your e-mail and password.</error></login>");
        User u = users.stream().filter(x -> x.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
        if (u == null || !md5(u.password).equalsIgnoreCase(hash.trim()))
            return xml("<login version=\"1\"><error code=\"3\">Wrong e-mail or password.</error></login>");
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        String sid = HexFormat.of().formatHex(b);
        sessions.put(sid, u);
        Reply r = xml("<login version=\"1\" uid=\"" + u.id + "\" email=\"" + esc(u.email) + "\" sid_name=\"" + SID_NAME + "\" sid_value=\""
            + sid + "\" subscribed=\"" + (u.subscribed ? 1 : 0) + "\"><name>" + esc(u.name) + "</name>" + accountXml(u) + "</login>");
        r.headers.add(new String[] {"Set-Cookie", SID_NAME + "=" + sid + "; Path=/"});
        return r;
    }
    static String md5(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }
    /** The user of the last valid session cookie of the request, or null. */
    static User session(HttpExchange ex) {
        User found = null;
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SID_NAME) && sessions.containsKey(kv[1])) found = sessions.get(kv[1]);
            }
        return found;
    }
    static String accountXml(User u) {
        return "<account authorized=\"1\" uid=\"" + u.id + "\"><uname>" + esc(u.name) + "</uname><balance>" + money(u.balance)
            + "</balance><email>" + esc(u.email) + "</email></account>";
    }
    static final String NOT_LOGGED_IN = "<error code=\"5\">Please log in first.</error>";

    // ---------------------------------------------------------------- catalogue replies
    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
    static <T> List<T> page(List<T> all, int page, int limit) {
        int from = (Math.max(page, 1) - 1) * limit;
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + limit));
    }
    static String pager(int page, int limit, int total) { return " page=\"" + Math.max(page, 1) + "\" limit=\"" + limit + "\" total=\"" + total + "\""; }
    static int limit(int l) { return l < 1 ? DEFAULT_LIMIT : l; }

    static Set<Artist> artistsOfGenre(int genre) {
        return albums.values().stream().filter(a -> a.genre == genre)
            .flatMap(a -> java.util.stream.Stream.concat(java.util.stream.Stream.of(a.artist), a.tracks.stream().map(t -> t.artist)))
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }
    static Reply genreList() {
        StringBuilder sb = new StringBuilder("<catalogue version=\"1\"><genres>");
        genres.forEach((id, name) -> sb.append("<genre id=\"").append(id).append("\" artists=\"").append(artistsOfGenre(id).size())
            .append("\">").append(esc(name)).append("</genre>"));
        return xml(sb.append("</genres></catalogue>").toString());
    }
    static Reply artistList(List<Artist> all, int page, int limit, String letter) {
        StringBuilder sb = new StringBuilder("<catalogue version=\"1\"><artists" + pager(page, limit, all.size())
            + (letter == null ? "" : " letter=\"" + esc(letter) + "\"") + ">");
        for (Artist a : page(all, page, limit)) sb.append("<artist id=\"").append(a.id).append("\">").append(esc(a.name)).append("</artist>");
        return xml(sb.append("</artists></catalogue>").toString());
    }
    static List<Artist> sorted(Collection<Artist> c) {
        return c.stream().sorted(Comparator.comparing((Artist a) -> fold(a.name)).thenComparingInt(a -> a.id)).collect(Collectors.toList());
    }
    static Reply artistsByLetter(String letter, int page) {
        String l = letter.trim().toUpperCase(Locale.ROOT);
        boolean digits = l.equals("0-9") || l.equals("#");
        Predicate<Artist> p = a -> {
            String f = fold(a.name);
            char c = f.isEmpty() ? ' ' : Character.toUpperCase(f.charAt(0));
            return digits ? !(c >= 'A' && c <= 'Z') : l.length() == 1 && c == l.charAt(0);
        };
        return artistList(sorted(artists.values().stream().filter(p).collect(Collectors.toList())), page, LETTER_PAGE_SIZE, digits ? "#" : l);
    }
    static Reply artistsByGenre(int genre, int page, int limit) { return artistList(sorted(artistsOfGenre(genre)), page, limit(limit), null); }

    static String releaseXml(Album a, String tracksXml) {
        return "<release id=\"" + a.id + "\" year=\"" + a.year + "\" bitrate=\"" + a.tracks.stream().mapToInt(t -> t.bitrate).max().orElse(0)
            + "\" source=\"" + esc(a.source) + "\" tracks=\"" + a.tracks.size() + "\" price=\"" + money(a.price) + "\" cover=\""
            + base + "/cover/" + a.id + ".png\"><title>" + esc(a.title) + "</title><artist id=\"" + a.artist.id + "\">" + esc(a.artist.name)
            + "</artist><genre id=\"" + a.genre + "\">" + esc(genres.getOrDefault(a.genre, "")) + "</genre>" + tracksXml + "</release>";
    }
    static String releasesXml(List<Album> all, int page, int limit) {
        StringBuilder sb = new StringBuilder("<releases" + pager(page, limit, all.size()) + ">");
        for (Album a : page(all, page, limit)) sb.append(releaseXml(a, ""));
        return sb.append("</releases>").toString();
    }
    static String trackXml(Track t, String orderDate, boolean withFileUrl) {
        return "<track id=\"" + t.id + "\" filesize=\"" + t.file.toFile().length() + "\" bitrate=\"" + t.bitrate + "\" length=\"" + t.length
            + "\" price=\"" + money(t.price) + "\" position=\"" + t.position + "\"" + (orderDate == null ? "" : " order_date=\"" + esc(orderDate) + "\"")
            + "><title>" + esc(t.title) + "</title><org_artist>" + esc(t.artist.name) + "</org_artist><album_artist>" + esc(t.album.artist.name)
            + "</album_artist><preview_url>" + base + "/preview/" + t.id + ".mp3</preview_url>"
            + (withFileUrl ? "<download_url>" + base + "/file/" + t.id + ".mp3</download_url>" : "")
            + "<album id=\"" + t.album.id + "\" year=\"" + t.album.year + "\">" + esc(t.album.title) + "</album></track>";
    }
    static String tracksXml(List<Track> all, List<String> dates, int page, int limit) {
        StringBuilder sb = new StringBuilder("<tracks" + pager(page, limit, all.size()) + ">");
        int from = (Math.max(page, 1) - 1) * limit;
        List<Track> shown = page(all, page, limit);
        for (int i = 0; i < shown.size(); i++) sb.append(trackXml(shown.get(i), dates == null ? null : dates.get(from + i), false));
        return sb.append("</tracks>").toString();
    }
    static Reply artistAlbums(int artistId, int page, int limit) {
        List<Album> list = albums.values().stream().filter(a -> a.artist.id == artistId)
            .sorted(Comparator.comparingInt((Album a) -> -a.year).thenComparingInt(a -> a.id)).collect(Collectors.toList());
        return xml("<catalogue version=\"1\">" + releasesXml(list, page, limit(limit)) + "</catalogue>");
    }
    static Reply album(int id) {
        Album a = albums.get(id);
        if (a == null) return xml("<catalogue version=\"1\"><error code=\"4\">No such album.</error></catalogue>");
        return xml("<catalogue version=\"1\">" + releaseXml(a, tracksXml(a.tracks, null, 1, Math.max(1, a.tracks.size()))) + "</catalogue>");
    }
    static Reply chart(Comparator<Album> order, int limit) {
        List<Album> list = albums.values().stream().sorted(order).limit(limit(limit)).collect(Collectors.toList());
        return xml("<catalogue version=\"1\">" + releasesXml(list, 1, limit(limit)) + "</catalogue>");
    }
    static Reply search(String query, int albumsPage, int albumsLimit, int tracksPage, int tracksLimit) {
        String q = fold(query.trim());
        List<Album> foundAlbums = q.isEmpty() ? List.of() : albums.values().stream()
            .filter(a -> fold(a.title).contains(q) || fold(a.artist.name).contains(q)).collect(Collectors.toList());
        List<Track> foundTracks = q.isEmpty() ? List.of() : tracks.values().stream()
            .filter(t -> fold(t.title).contains(q) || fold(t.artist.name).contains(q) || fold(t.album.artist.name).contains(q)).collect(Collectors.toList());
        return xml("<catalogue version=\"1\">" + releasesXml(foundAlbums, albumsPage, limit(albumsLimit)) + "<release>"
            + tracksXml(foundTracks, null, tracksPage, limit(tracksLimit)) + "</release></catalogue>");
    }

    // ---------------------------------------------------------------- account, history, downloads
    static Reply account(User u) {
        return xml("<catalogue version=\"1\">" + (u == null ? NOT_LOGGED_IN + "<account authorized=\"0\" uid=\"0\"/>" : accountXml(u)) + "</catalogue>");
    }
    static Reply history(User u, int page, int limit) {
        if (u == null) return xml("<catalogue version=\"1\">" + NOT_LOGGED_IN + "<release><tracks" + pager(page, limit(limit), 0) + "/></release></catalogue>");
        List<Order> newestFirst = new ArrayList<>(u.history);
        Collections.reverse(newestFirst);
        return xml("<catalogue version=\"1\"><error code=\"0\"/><release>" + tracksXml(newestFirst.stream().map(o -> o.track).collect(Collectors.toList()),
            newestFirst.stream().map(o -> o.date).collect(Collectors.toList()), page, limit(limit)) + "</release></catalogue>");
    }
    /** Step 1 of a track download. The first time a user asks for a track it is ordered: its price is taken from the
     *  balance, it joins the history and its album's download count grows. Asking again is free. */
    static Reply downloadStep(User u, int trackId) {
        if (u == null) return xml("<catalogue version=\"1\">" + NOT_LOGGED_IN + "</catalogue>");
        Track t = tracks.get(trackId);
        if (t == null) return xml("<catalogue version=\"1\"><error code=\"4\">No such track: " + trackId + ".</error></catalogue>");
        Order order = u.history.stream().filter(o -> o.track == t).findFirst().orElse(null);
        if (order == null) {
            if (u.balance < t.price) return xml("<catalogue version=\"1\"><error code=\"6\">Not enough money: the track costs " + money(t.price)
                + ", your balance is " + money(u.balance) + ".</error></catalogue>");
            u.balance -= t.price;
            t.album.downloads++;
            u.history.add(order = new Order(t, LocalDate.now().toString()));
            System.out.printf("order: %s bought track %d for %s, balance now %s%n", u.email, t.id, money(t.price), money(u.balance));
        }
        return xml("<catalogue version=\"1\">" + releaseXml(t.album, "<tracks page=\"1\" limit=\"1\" total=\"1\">"
            + trackXml(t, order.date, true) + "</tracks>") + "</catalogue>");
    }
    /** The whole file (200) or, for "Range: bytes=a-[b]", the part (206 with Content-Range); 416 past the end. */
    static Reply file(Track t, String range) throws IOException {
        byte[] data = Files.readAllBytes(t.file);
        long total = data.length;
        Matcher m = range == null ? null : Pattern.compile("\\s*bytes\\s*=\\s*(\\d*)\\s*-\\s*(\\d*)\\s*").matcher(range);
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) return new Reply(200, "audio/mpeg", data);
        long from, to;
        if (m.group(1).isEmpty()) { from = Math.max(0, total - Long.parseLong(m.group(2))); to = total - 1; }
        else { from = Long.parseLong(m.group(1)); to = m.group(2).isEmpty() ? total - 1 : Math.min(Long.parseLong(m.group(2)), total - 1); }
        if (from >= total) {
            Reply r = text(416, "");
            r.headers.add(new String[] {"Content-Range", "bytes */" + total});
            return r;
        }
        if (to < from) return new Reply(200, "audio/mpeg", data);
        Reply r = new Reply(206, "audio/mpeg", Arrays.copyOfRange(data, (int) from, (int) to + 1));
        r.headers.add(new String[] {"Content-Range", "bytes " + from + "-" + to + "/" + total});
        return r;
    }

    // ---------------------------------------------------------------- covers
    static Reply cover(Album a) throws IOException {
        if (a == null) return text(404, "no such album");
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color bg = Color.getHSBColor((a.id * 0.618034f) % 1f, 0.55f, 0.80f);
        g.setColor(bg);
        g.fillRect(0, 0, 100, 100);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(bg.darker());
        g.fillOval(48, 48, 70, 70);
        g.setColor(bg.brighter());
        g.fillOval(78, 78, 10, 10);
        try { // text needs fonts; a machine without any still gets the coloured cover
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
            FontMetrics fm = g.getFontMetrics();
            int y = 16;
            String line = "";
            for (String w : a.title.split(" ")) {
                if (!line.isEmpty() && fm.stringWidth(line + " " + w) > 90) { g.drawString(line, 5, y); y += 14; line = w; }
                else line = line.isEmpty() ? w : line + " " + w;
            }
            g.drawString(line, 5, y);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
            g.drawString(a.artist.name, 5, 82);
            g.drawString(a.year + " " + a.source, 5, 95);
        } catch (Throwable ignored) { }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
