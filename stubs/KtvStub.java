// Stand-in for the app's two servers, which cannot be had here: the sign-in server
// (stream-host.example: login, pairing, session) and the channel service (tv-service.example:
// channels, programme guide, streams). JDK only; it works from the files in stubs/data.
// Run: java stubs/KtvStub.java PORT stubs/data   (the app is pointed at it by -Dktv.*.url, see README)
// Test calls: POST /api/pairing/approve (the phone's side), POST /stub/grant?login=,
// POST /stub/revoke?login=, POST /stub/outage?on=true|false, GET /stub/pairings, GET /stub/streams.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KtvStub {
    record User(String login, String password, String accessType, boolean blocked) {}
    record Channel(String id, String name, String number, String title, int archiveDays, boolean delayed) {}
    record Programme(String channel, int minutes, String title, String category, String description) {}
    static final class Pairing { long expiresAt; String token; }

    static final Map<String, User> users = new LinkedHashMap<>();
    static final List<Channel> channels = new ArrayList<>();
    static final List<Programme> schedule = new ArrayList<>();
    static final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> login
    static final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
    static final Set<String> subscribed = ConcurrentHashMap.newKeySet();
    static final List<String> streamRequests = Collections.synchronizedList(new ArrayList<>());
    static final SecureRandom random = new SecureRandom();
    static volatile boolean outage;
    static volatile String lastCode;
    static String base;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        base = "http://127.0.0.1:" + port;
        for (String[] f : rows(Path.of(args[1], "users.tsv")))
            users.put(f[0], new User(f[0], f[1], f[2], f[3].equals("yes")));
        for (String[] f : rows(Path.of(args[1], "channels.tsv")))
            channels.add(new Channel(f[0], f[1], f[2], f[3], Integer.parseInt(f[4]), f[5].equals("yes")));
        for (String[] f : rows(Path.of(args[1], "schedule.tsv")))
            schedule.add(new Programme(f[0], Integer.parseInt(f[1]), f[2], f[3], f[4]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", KtvStub::handle);
        server.start();
        System.out.println("KtvStub on " + base);
    }

    static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file))
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
        return rows;
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = ex.getRequestMethod().equals("POST");
            if (post && path.equals("/api/client/login")) login(ex, field(body, "login"), field(body, "password"));
            else if (post && path.equals("/api/pairing/start")) startPairing(ex);
            else if (path.equals("/api/pairing/status")) pairingStatus(ex, q.get("code"));
            else if (post && path.equals("/api/pairing/approve")) approve(ex, field(body, "code"), field(body, "login"), field(body, "password"));
            else if (path.equals("/api/client/session")) session(ex);
            else if (path.startsWith("/api/") && outage) send(ex, 503, "{\"detail\":\"Сервис недоступен\"}");
            else if (path.equals("/api/channels")) channels(ex);
            else if (path.startsWith("/api/epg/")) epg(ex, path.substring(9), q);
            else if (path.startsWith("/streams/")) stream(ex, path);
            else if (post && path.equals("/stub/grant")) { subscribed.add(q.get("login")); send(ex, 200, "{}"); }
            else if (post && path.equals("/stub/revoke")) { tokens.values().removeIf(q.get("login")::equals); send(ex, 200, "{}"); }
            else if (post && path.equals("/stub/outage")) { outage = "true".equals(q.get("on")); send(ex, 200, "{}"); }
            else if (path.equals("/stub/pairings")) send(ex, 200, String.valueOf(lastCode));
            else if (path.equals("/stub/streams")) send(ex, 200, String.join("\n", streamRequests));
            else send(ex, 404, "{\"detail\":\"Not found\"}");
        } catch (RuntimeException e) {
            send(ex, 500, "{\"detail\":" + quote(String.valueOf(e)) + "}");
        }
    }

    static void login(HttpExchange ex, String login, String password) throws IOException {
        User user = users.get(login);
        if (user == null || !user.password().equals(password)) { send(ex, 401, "{}"); return; }
        send(ex, 200, "{\"access_token\":" + quote(newToken(login)) + "}");
    }

    static void startPairing(HttpExchange ex) throws IOException {
        String code = String.format("%06d", random.nextInt(1_000_000));
        Pairing pairing = new Pairing();
        pairing.expiresAt = System.currentTimeMillis() + 600_000;
        pairings.put(code, pairing);
        lastCode = code;
        send(ex, 200, "{\"code\":\"" + code + "\",\"expires_in\":600}");
    }

    /** Null when the code is answered already (unknown: 404, expired: 410). */
    static Pairing pairing(HttpExchange ex, String code) throws IOException {
        Pairing pairing = code == null ? null : pairings.get(code);
        if (pairing == null) send(ex, 404, "{\"detail\":\"Код активации не найден\"}");
        else if (System.currentTimeMillis() > pairing.expiresAt) send(ex, 410, "{\"detail\":\"Код активации истёк\"}");
        else return pairing;
        return null;
    }

    static void pairingStatus(HttpExchange ex, String code) throws IOException {
        Pairing pairing = pairing(ex, code);
        if (pairing == null) return;
        if (pairing.token == null) send(ex, 200, "{\"status\":\"pending\"}");
        else send(ex, 200, "{\"status\":\"approved\",\"access_token\":" + quote(pairing.token) + "}");
    }

    static void approve(HttpExchange ex, String code, String login, String password) throws IOException {
        Pairing pairing = pairing(ex, code);
        if (pairing == null) return;
        User user = users.get(login);
        if (user == null || !user.password().equals(password)) { send(ex, 401, "{\"detail\":\"Неверный логин или пароль\"}"); return; }
        pairing.token = newToken(login);
        send(ex, 200, "{\"status\":\"approved\"}");
    }

    static void session(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String login = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
        if (login == null) { send(ex, 401, "{\"detail\":\"Сессия недействительна\"}"); return; }
        User user = users.get(login);
        if (user.blocked()) { send(ex, 403, "{\"detail\":\"Аккаунт заблокирован\"}"); return; }
        boolean entitled = subscribed.contains(login);
        String expiresAt = entitled ? quote(java.time.Instant.now().plusSeconds(30 * 86400).toString()) : "null";
        send(ex, 200, "{\"entitled\":" + entitled + ",\"access_type\":" + quote(entitled ? "subscription" : user.accessType())
                + ",\"expires_at\":" + expiresAt + "}");
    }

    static void channels(HttpExchange ex) throws IOException {
        StringJoiner out = new StringJoiner(",", "[", "]");
        for (Channel c : channels) {
            String streams = base + "/streams/" + c.name();
            out.add("{\"id\":" + quote(c.id()) + ",\"flussonic_name\":" + quote(c.name()) + ",\"number\":"
                    + (c.number().equals("-") ? "null" : c.number()) + ",\"name\":" + quote(c.title())
                    + ",\"logo_url\":\"\",\"live_url\":" + quote(streams + "/index.m3u8")
                    + ",\"delayed_url\":" + (c.delayed() ? quote(streams + "/delayed.m3u8") : "null")
                    + ",\"archive_enabled\":" + (c.archiveDays() > 0) + ",\"archive_days\":" + c.archiveDays() + "}");
        }
        send(ex, 200, out.toString());
    }

    /** Lays the channel's list out from the start of the window's first hour until its end. */
    static void epg(HttpExchange ex, String name, Map<String, String> q) throws IOException {
        Channel channel = channels.stream().filter(c -> c.name().equals(name)).findFirst().orElse(null);
        List<Programme> list = schedule.stream().filter(p -> p.channel().equals(name)).toList();
        if (channel == null || list.isEmpty()) { send(ex, 404, "{\"detail\":\"Канал не найден\"}"); return; }
        long now = System.currentTimeMillis() / 1000;
        long from = (now - Long.parseLong(q.getOrDefault("hours_back", "24")) * 3600) / 3600 * 3600;
        long to = now + Long.parseLong(q.getOrDefault("hours_forward", "24")) * 3600;
        long archiveFrom = now - channel.archiveDays() * 86400L;
        StringJoiner out = new StringJoiner(",", "{\"programmes\":[", "]}");
        for (int i = 0; from < to; i++) {
            Programme p = list.get(i % list.size());
            long stop = from + p.minutes() * 60L;
            String status = stop <= now ? "past" : from <= now ? "live" : "future";
            boolean archived = status.equals("past") && from >= archiveFrom;
            out.add("{\"start\":" + from + ",\"stop\":" + stop + ",\"title\":" + quote(p.title())
                    + ",\"category\":" + optional(p.category()) + ",\"description\":" + optional(p.description())
                    + ",\"status\":\"" + status + "\",\"dvr_url\":" + (archived
                    ? quote(base + "/streams/" + name + "/archive-" + from + "-" + (stop - from) + ".m3u8") : "null") + "}");
            from = stop;
        }
        send(ex, 200, out.toString());
    }

    static void stream(HttpExchange ex, String path) throws IOException {
        streamRequests.add(path);
        ex.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
        send(ex, 200, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:6.0,\nsegment0.ts\n#EXT-X-ENDLIST\n");
    }

    static String newToken(String login) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, login);
        return token;
    }

    /** A string field of a flat JSON object. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static String optional(String value) { return value.equals("-") ? "null" : quote(value); }

    static String quote(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!ex.getResponseHeaders().containsKey("Content-Type")) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
