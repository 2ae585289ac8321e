/*
 * Stand-in for the five web services the music player reads, for tests and local runs only. It is
 * not part of the app and is not compiled with it.
 *
 *   https://itunes.apple.com/{country}/rss/topsongs/limit=N/explicit=B/json  iTunes top-songs feed
 *   https://api-v2.hearthis.at/search/?t=Q&page=P&count=C                     hearthis.at track search
 *   https://api-v2.hearthis.at/stream/{id}                                    a track's audio
 *   http://www.billboard.com/rss/charts/{chart}                               Billboard chart RSS
 *   http://api.shoutcast.com/genre/primary|secondary, /station/advancedsearch SHOUTcast directory API
 *   http://yp.shoutcast.com/sbin/tunein-station.xspf?id=N                     a station's XSPF playlist
 *   http://yp.shoutcast.com/stream/{id}                                       a station's audio
 *
 * Every answer is computed from the catalog file (catalog.json beside this file) and the request's
 * parameters; nothing is canned. The audio is a short stretch of silent MPEG frames.
 *
 * Run (Java 17, JDK only; ports 80 and 443 need root):
 *   java stubs/server/WebServices.java --keystore target/certs/stand-in-keystore.p12 --storepass changeit
 *        [--catalog stubs/server/catalog.json] [--bind 127.0.0.1] [--http-port 80] [--https-port 443]
 *        [--idle-minutes 15] [--watch-stdin] [--verbose]
 * The app's host names must resolve to 127.0.0.1 in the client JVM (-Djdk.net.hosts.file=stubs/server/hosts),
 * which must also trust the certificate (see make-certs.sh). Requests are routed by their Host header.
 * await-ready.sh waits until it answers; GET /__stand-in__/ping on any host tells who is serving.
 *
 * It stops by itself: after --idle-minutes without a request (at most 30), and, with --watch-stdin, as
 * soon as its standard input reaches end of file (its parent went away). If the ports are held by an
 * earlier instance of itself with the same certificate, it stands by and takes over only when the
 * earlier one exits; an earlier instance with a different certificate is asked to quit. It prints one
 * line when it is serving (or standing by).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServices {

    static final String PING_PATH = "/__stand-in__/ping";
    static final String QUIT_PATH = "/__stand-in__/quit";
    static final String SIGNATURE = "WebServices stand-in";
    static final int MAX_IDLE_MINUTES = 30;

    static Map<String, Object> catalog;
    static String fingerprint;
    static boolean verbose;
    static final AtomicLong lastRequest = new AtomicLong(System.currentTimeMillis());

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = parseArgs(args);
        String keystore = opts.get("keystore");
        String storepass = opts.getOrDefault("storepass", "changeit");
        Path catalogPath = Path.of(opts.getOrDefault("catalog", "stubs/server/catalog.json"));
        String bind = opts.getOrDefault("bind", "127.0.0.1");
        int httpPort = Integer.parseInt(opts.getOrDefault("http-port", "80"));
        int httpsPort = Integer.parseInt(opts.getOrDefault("https-port", "443"));
        int idleMinutes = Math.min(MAX_IDLE_MINUTES, Math.max(1, Integer.parseInt(opts.getOrDefault("idle-minutes", "15"))));
        verbose = opts.containsKey("verbose");
        if (keystore == null) {
            System.err.println("usage: java WebServices.java --keystore <file.p12> [--storepass <pw>] [--catalog <catalog.json>]"
                    + " [--bind 127.0.0.1] [--http-port 80] [--https-port 443] [--idle-minutes 15] [--watch-stdin] [--verbose]");
            System.exit(2);
        }

        catalog = asMap(new Json(Files.readString(catalogPath, StandardCharsets.UTF_8)).parseDocument());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, storepass.toCharArray());
        }
        fingerprint = certificateFingerprint(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storepass.toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);

        startStopWatchers(idleMinutes, opts.containsKey("watch-stdin"));

        boolean announcedStandby = false;
        int silentTries = 0;
        while (true) {
            try {
                serve(bind, httpPort, httpsPort, ssl);
                System.out.println(SIGNATURE + " ready: http://" + bind + ":" + httpPort + " and https://" + bind + ":" + httpsPort
                        + " (catalog " + catalogPath + ", idle exit after " + idleMinutes + " min)");
                System.out.flush();
                return; // server threads keep the JVM alive
            } catch (BindException busy) {
                String other = ping(bind, httpPort);
                if (other == null && ++silentTries <= 10) {
                    // Nobody answers yet: likely an earlier instance that is just exiting. Try again.
                    Thread.sleep(1000);
                    continue;
                }
                if (other == null || !other.startsWith(SIGNATURE)) {
                    System.err.println(SIGNATURE + ": port " + httpPort + " or " + httpsPort + " on " + bind
                            + " is taken by something else (" + busy.getMessage() + ")");
                    System.exit(1);
                }
                if (!other.contains(fingerprint)) {
                    // An older instance with another certificate would fail every TLS handshake of this build.
                    System.err.println(SIGNATURE + ": replacing an earlier instance that uses another certificate");
                    quitOther(bind, httpPort);
                }
                silentTries = 0;
                if (other.contains(fingerprint) && !announcedStandby) {
                    System.out.println(SIGNATURE + " ready: an earlier instance with the same certificate is serving"
                            + " http://" + bind + ":" + httpPort + "; standing by to take over when it exits");
                    System.out.flush();
                    announcedStandby = true;
                }
                // While another instance serves, this one is not idle: it waits to take over.
                lastRequest.set(System.currentTimeMillis());
                Thread.sleep(1000);
            }
        }
    }

    static Map<String, String> parseArgs(String[] args) {
        Map<String, String> opts = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (!a.startsWith("--")) {
                throw new IllegalArgumentException("unexpected argument " + a);
            }
            String key = a.substring(2);
            if (key.equals("watch-stdin") || key.equals("verbose")) {
                opts.put(key, "true");
            } else if (i + 1 < args.length) {
                opts.put(key, args[++i]);
            } else {
                throw new IllegalArgumentException("missing value for " + a);
            }
        }
        return opts;
    }

    static void startStopWatchers(int idleMinutes, boolean watchStdin) {
        Thread idle = new Thread(() -> {
            long limit = TimeUnit.MINUTES.toMillis(idleMinutes);
            while (true) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    return;
                }
                if (System.currentTimeMillis() - lastRequest.get() > limit) {
                    System.out.println(SIGNATURE + ": idle for " + idleMinutes + " min, exiting");
                    System.exit(0);
                }
            }
        }, "idle-watch");
        idle.setDaemon(true);
        idle.start();
        if (watchStdin) {
            Thread stdin = new Thread(() -> {
                try {
                    byte[] buf = new byte[256];
                    while (System.in.read(buf) != -1) {
                        // input is ignored; only its end matters
                    }
                } catch (IOException ignored) {
                    // treated like end of input
                }
                System.exit(0);
            }, "stdin-watch");
            stdin.setDaemon(true);
            stdin.start();
        }
    }

    static void serve(String bind, int httpPort, int httpsPort, SSLContext ssl) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(bind, httpPort), 50);
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 50);
        } catch (IOException e) {
            http.stop(0);
            throw e;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", WebServices::handle);
        https.createContext("/", WebServices::handle);
        http.setExecutor(Executors.newFixedThreadPool(8));
        https.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        https.start();
    }

    static String ping(String bind, int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http", bind, port, PING_PATH).openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }

    static void quitOther(String bind, int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http", bind, port, QUIT_PATH).openConnection(Proxy.NO_PROXY);
            c.setRequestMethod("POST");
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            c.getResponseCode();
        } catch (IOException ignored) {
            // it may already be gone
        }
    }

    static String certificateFingerprint(KeyStore ks) throws Exception {
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            Certificate cert = ks.getCertificate(aliases.nextElement());
            if (cert != null) {
                return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
            }
        }
        throw new IllegalStateException("key store holds no certificate");
    }

    // ---------------------------------------------------------------------------------------------
    // Routing

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply text(int status, String contentType, String body) {
            return new Reply(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply notFound(String why) {
            return text(404, "text/plain; charset=utf-8", why + "\n");
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        lastRequest.set(System.currentTimeMillis());
        Reply reply;
        String host = "";
        try {
            host = hostOf(ex);
            reply = route(ex, host);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "text/plain; charset=utf-8", "stand-in error: " + e + "\n");
        }
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
        if (verbose) {
            System.out.println(SIGNATURE + ": " + ex.getRequestMethod() + " " + host + ex.getRequestURI() + " -> " + reply.status
                    + " (" + reply.body.length + " bytes)");
        }
    }

    static String hostOf(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            return "";
        }
        host = host.trim().toLowerCase(Locale.ROOT);
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(']') < colon) {
            host = host.substring(0, colon);
        }
        return host;
    }

    static Reply route(HttpExchange ex, String host) {
        URI uri = ex.getRequestURI();
        String path = uri.getRawPath();
        Map<String, String> q = query(uri.getRawQuery());
        boolean https = ex instanceof com.sun.net.httpserver.HttpsExchange;
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);

        // No real service answers this path, but here every host does; the fingerprint in the text
        // is what main compares to choose between standing by and asking the other instance to
        // quit.
        if (path.equals(PING_PATH)) {
            return Reply.text(200, "text/plain; charset=utf-8", SIGNATURE + " " + fingerprint + " pid " + ProcessHandle.current().pid() + "\n");
        }
        // The real hosts have no such path; the exit runs on its own thread after a short pause so
        // this reply is sent before the process ends.
        if (path.equals(QUIT_PATH) && method.equals("POST")) {
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                    // exit anyway
                }
                System.out.println(SIGNATURE + ": asked to quit by a newer instance");
                System.exit(0);
            }).start();
            return Reply.text(200, "text/plain; charset=utf-8", "bye\n");
        }
        if (!method.equals("GET") && !method.equals("HEAD")) {
            return Reply.text(405, "text/plain; charset=utf-8", "only GET and HEAD\n");
        }
        switch (host) {
            case "itunes.apple.com":
                return itunes(path);
            case "api-v2.hearthis.at":
                if (path.equals("/search") || path.equals("/search/")) {
                    return hearthisSearch(q, https);
                }
                return hearthisStream(path);
            case "www.billboard.com":
            case "billboard.com":
                return billboard(path, https);
            case "api.shoutcast.com":
                return shoutcast(path, q);
            case "yp.shoutcast.com":
                return shoutcastTunein(path, q, https);
            default:
                return Reply.notFound("the stand-in serves no host named '" + host + "'");
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            // Form decoding: '+' is a space and %xx (either case) a UTF-8 byte.
            q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static int intParam(Map<String, String> q, String key, int dflt, int min, int max) {
        String v = q.get(key);
        if (v == null || v.isBlank()) {
            return dflt;
        }
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(v.trim())));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // iTunes: https://itunes.apple.com/{country}/rss/topsongs/limit=100/explicit=true/json

    static final Pattern ITUNES = Pattern.compile("^/([a-z]{2})/rss/topsongs((?:/[a-z]+=[^/]*)*)/json/?$");

    static Reply itunes(String path) {
        Matcher m = ITUNES.matcher(path.toLowerCase(Locale.ROOT));
        if (!m.matches()) {
            return Reply.notFound("no such iTunes feed: " + path);
        }
        String country = m.group(1);
        Map<String, Object> stores = asMap(catalog.get("itunes"));
        if (!stores.containsKey(country)) {
            // The store has no storefront for this country code.
            return Reply.notFound("no iTunes storefront for country '" + country + "'");
        }
        int limit = 100;
        boolean explicit = true;
        for (String seg : m.group(2).split("/")) {
            if (seg.startsWith("limit=")) {
                try {
                    limit = Math.max(1, Math.min(200, Integer.parseInt(seg.substring(6))));
                } catch (NumberFormatException ignored) {
                    // keep the default
                }
            } else if (seg.startsWith("explicit=")) {
                explicit = !seg.substring(9).equals("false");
            }
        }
        String feedUrl = "https://itunes.apple.com/" + country + "/rss/topsongs/limit=" + limit + "/explicit=" + explicit + "/json";
        List<Object> entries = new ArrayList<>();
        int rank = 0;
        for (Object o : asList(stores.get(country))) {
            Map<String, Object> song = asMap(o);
            rank++;
            if (!explicit && Boolean.TRUE.equals(song.get("explicit"))) {
                continue;
            }
            if (entries.size() >= limit) {
                break;
            }
            String name = str(song.get("name"));
            String artist = str(song.get("artist"));
            // The id is the country code plus the song's position in the catalog list, so skipped
            // explicit songs still use up a number: with songs A, B (explicit) and C under "us"
            // and explicit=false, A gets us-1 and C gets us-3, not a numeric store id as the real
            // feed has.
            String songId = country + "-" + rank;
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("im:name", label(name));
            e.put("im:artist", label(artist));
            e.put("title", label(name + " - " + artist));
            e.put("im:contentType", Map.of("attributes", Map.of("term", "Music", "label", "Music")));
            e.put("category", Map.of("attributes", Map.of("term", str(song.get("genre")), "label", str(song.get("genre")))));
            e.put("id", obj("label", "https://music.apple.com/" + country + "/song/" + songId, "attributes", Map.of("im:id", songId)));
            // No im:image, im:price or link members are added, which the real feed carries for
            // every song.
            entries.add(e);
        }
        Map<String, Object> feed = new LinkedHashMap<>();
        feed.put("author", obj("name", label("iTunes Store"), "uri", label("http://www.apple.com/itunes/")));
        feed.put("entry", entries);
        // A fixed value, whereas the real feed reports when it was last refreshed.
        feed.put("updated", label("2024-01-01T00:00:00-07:00"));
        feed.put("title", label("iTunes Store: Top Songs"));
        feed.put("id", label(feedUrl));
        return Reply.text(200, "application/json; charset=utf-8", Json.write(Map.of("feed", feed)));
    }

    static Map<String, Object> label(String text) {
        return Map.of("label", text);
    }

    // ---------------------------------------------------------------------------------------------
    // hearthis.at: https://api-v2.hearthis.at/search/?t=query&page=1&count=100

    static Reply hearthisSearch(Map<String, String> q, boolean https) {
        String term = q.getOrDefault("t", "").trim().toLowerCase(Locale.ROOT);
        int page = intParam(q, "page", 1, 1, Integer.MAX_VALUE);
        int count = intParam(q, "count", 20, 1, 100);
        if (term.length() > 200) {
            return Reply.text(414, "text/plain; charset=utf-8", "search term too long\n");
        }
        if (term.length() == 1) {
            // A one-character term is too short to search: an empty list, not the no-results object.
            return Reply.text(200, "application/json; charset=utf-8", "[]");
        }
        List<Map<String, Object>> matches = new ArrayList<>();
        if (!term.isEmpty()) {
            String[] words = term.split("\\s+");
            for (Object o : asList(catalog.get("tracks"))) {
                Map<String, Object> t = asMap(o);
                String hay = (str(t.get("title")) + " " + str(t.get("user")) + " " + str(t.get("genre"))).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : words) {
                    if (!hay.contains(w)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    matches.add(t);
                }
            }
        }
        long from = (long) (page - 1) * count;
        if (from >= matches.size()) {
            // What the service answers when a search (or page) holds nothing.
            Map<String, Object> none = new LinkedHashMap<>();
            none.put("success", false);
            none.put("message", term.isEmpty() ? "Missing search term" : "No results");
            return Reply.text(200, "application/json; charset=utf-8", Json.write(none));
        }
        String base = (https ? "https" : "http") + "://api-v2.hearthis.at";
        List<Object> out = new ArrayList<>();
        // Catalog order, not sorted: the app sorts by playback_count itself.
        for (Map<String, Object> t : matches.subList((int) from, (int) Math.min(matches.size(), from + count))) {
            String user = str(t.get("user"));
            String userSlug = slug(user);
            String trackSlug = slug(str(t.get("title")));
            Map<String, Object> u = new LinkedHashMap<>();
            // Made from a hash of the user name rather than the service's own user id, so equal
            // names always get the same id.
            u.put("id", String.valueOf(Math.abs(user.hashCode()) % 900000 + 100000));
            u.put("permalink", userSlug);
            u.put("username", user);
            u.put("uri", base + "/" + userSlug + "/");
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", str(t.get("id")));
            r.put("permalink", trackSlug);
            r.put("title", str(t.get("title")));
            r.put("uri", base + "/" + userSlug + "/" + trackSlug + "/");
            r.put("permalink_url", "https://hearthis.at/" + userSlug + "/" + trackSlug + "/");
            r.put("duration", t.get("duration"));
            r.put("genre", str(t.get("genre")));
            r.put("user", u);
            r.put("favoritings_count", t.get("favoritings_count"));
            r.put("playback_count", t.get("playback_count"));
            r.put("track_type", str(t.get("track_type")));
            r.put("release_year", str(t.get("release_year")));
            r.put("stream_url", base + "/stream/" + str(t.get("id")));
            out.add(r);
        }
        return Reply.text(200, "application/json; charset=utf-8", Json.write(out));
    }

    static Reply hearthisStream(String path) {
        Matcher m = Pattern.compile("^/stream/([^/]+)/?$").matcher(path);
        if (!m.matches()) {
            return Reply.notFound("no such hearthis.at resource: " + path);
        }
        for (Object o : asList(catalog.get("tracks"))) {
            Map<String, Object> t = asMap(o);
            if (str(t.get("id")).equals(m.group(1))) {
                // Two seconds of silence whatever the track's catalog duration, where the service
                // sends the track's own audio.
                Reply r = new Reply(200, "audio/mpeg", silentMp3(2));
                r.headers.put("Content-Disposition", "inline; filename=\"" + slug(str(t.get("title"))) + ".mp3\"");
                return r;
            }
        }
        return Reply.notFound("no track with id " + m.group(1));
    }

    static String slug(String s) {
        String x = s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        return x.replaceAll("^-+|-+$", "");
    }

    // ---------------------------------------------------------------------------------------------
    // Billboard: http://www.billboard.com/rss/charts/{id}

    static Reply billboard(String path, boolean https) {
        Matcher m = Pattern.compile("^/rss/charts/([A-Za-z0-9._-]+)/?$").matcher(path);
        if (!m.matches()) {
            return Reply.notFound("no such Billboard page: " + path);
        }
        String id = m.group(1).toLowerCase(Locale.ROOT);
        Map<String, Object> charts = asMap(catalog.get("billboard"));
        if (!charts.containsKey(id)) {
            return Reply.notFound("no Billboard chart '" + id + "'");
        }
        Map<String, Object> chart = asMap(charts.get(id));
        String link = (https ? "https" : "http") + "://www.billboard.com/charts/" + id;
        StringBuilder x = new StringBuilder();
        x.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        x.append("<rss version=\"2.0\">\n<channel>\n");
        x.append("<title>").append(xml(str(chart.get("title")))).append("</title>\n");
        x.append("<link>").append(xml(link)).append("</link>\n");
        x.append("<description>").append(xml(str(chart.get("title")))).append(" chart</description>\n");
        int rank = 0;
        for (Object o : asList(chart.get("entries"))) {
            Map<String, Object> e = asMap(o);
            rank++;
            String song = str(e.get("song"));
            String artist = str(e.get("artist"));
            x.append("<item>\n");
            x.append("  <title>").append(rank).append(": ").append(xml(song)).append("</title>\n");
            x.append("  <artist>").append(xml(artist)).append("</artist>\n");
            x.append("  <chart_item_title>").append(xml(song)).append("</chart_item_title>\n");
            x.append("  <rank_this_week>").append(rank).append("</rank_this_week>\n");
            x.append("  <link>").append(xml(link + "#" + rank)).append("</link>\n");
            x.append("  <description>").append(xml(song + " by " + artist + " is ranked #" + rank + " on the "
                    + str(chart.get("title")) + ".")).append("</description>\n");
            x.append("</item>\n");
        }
        x.append("</channel>\n</rss>\n");
        return Reply.text(200, "application/rss+xml; charset=utf-8", x.toString());
    }

    static String xml(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // SHOUTcast directory: http://api.shoutcast.com/...?f=json&k=KEY

    static Reply shoutcast(String path, Map<String, String> q) {
        String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        if (!p.equals("/genre/primary") && !p.equals("/genre/secondary") && !p.equals("/station/advancedsearch")) {
            return Reply.notFound("no such SHOUTcast API call: " + path);
        }
        if (q.getOrDefault("k", "").isBlank()) {
            return shoutcastStatus(401, "Missing or invalid developer key (k)");
        }
        // The real directory answers XML by default and JSON only with f=json; here a missing or
        // other f value gets statusCode 400 instead.
        if (!"json".equalsIgnoreCase(q.getOrDefault("f", "xml"))) {
            return shoutcastStatus(400, "This stand-in answers only f=json");
        }
        List<Object> primaries = asList(catalog.get("shoutcast"));
        if (p.equals("/genre/primary")) {
            List<Object> list = new ArrayList<>();
            for (Object o : primaries) {
                Map<String, Object> g = asMap(o);
                list.add(genreJson(g, 0));
            }
            return shoutcastData("genrelist", "genre", list, null);
        }
        if (p.equals("/genre/secondary")) {
            String parent = q.get("parentid");
            if (parent == null || parent.isBlank()) {
                return shoutcastStatus(400, "Missing parameter parentid");
            }
            List<Object> list = new ArrayList<>();
            for (Object o : primaries) {
                Map<String, Object> g = asMap(o);
                if (str(g.get("id")).equals(parent.trim())) {
                    for (Object c : asList(g.get("children"))) {
                        list.add(genreJson(asMap(c), asLong(g.get("id"))));
                    }
                }
            }
            return shoutcastData("genrelist", "genre", list, null);
        }
        // /station/advancedsearch: genre_id (a sub-genre, or a primary genre meaning all its sub-genres),
        // optional br (bitrate), mt (media type), limit ("N" or "offset,N").
        String genreId = q.get("genre_id");
        if (genreId == null || genreId.isBlank()) {
            return shoutcastStatus(400, "Missing parameter genre_id");
        }
        genreId = genreId.trim();
        String br = q.get("br");
        String mt = q.get("mt");
        int offset = 0;
        int limit = Integer.MAX_VALUE;
        String lim = q.get("limit");
        if (lim != null && !lim.isBlank()) {
            try {
                String[] parts = lim.split(",");
                if (parts.length == 2) {
                    offset = Math.max(0, Integer.parseInt(parts[0].trim()));
                    limit = Math.max(0, Integer.parseInt(parts[1].trim()));
                } else {
                    limit = Math.max(0, Integer.parseInt(parts[0].trim()));
                }
            } catch (NumberFormatException e) {
                return shoutcastStatus(400, "Bad parameter limit");
            }
        }
        List<Map<String, Object>> found = new ArrayList<>();
        List<String> foundGenre = new ArrayList<>();
        for (Object o : primaries) {
            Map<String, Object> g = asMap(o);
            boolean wholePrimary = str(g.get("id")).equals(genreId);
            for (Object c : asList(g.get("children"))) {
                Map<String, Object> sub = asMap(c);
                if (wholePrimary || str(sub.get("id")).equals(genreId)) {
                    for (Object s : asList(sub.get("stations"))) {
                        Map<String, Object> st = asMap(s);
                        if (br != null && !br.isBlank() && !str(st.get("br")).equals(br.trim())) {
                            continue;
                        }
                        if (mt != null && !mt.isBlank() && !str(st.get("mt")).equalsIgnoreCase(mt.trim())) {
                            continue;
                        }
                        found.add(st);
                        foundGenre.add(str(sub.get("name")));
                    }
                }
            }
        }
        List<Object> list = new ArrayList<>();
        for (int i = offset; i < found.size() && list.size() < limit; i++) {
            Map<String, Object> st = found.get(i);
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("name", amp(str(st.get("name"))));
            s.put("mt", str(st.get("mt")));
            s.put("id", st.get("id"));
            s.put("br", st.get("br"));
            s.put("genre", amp(foundGenre.get(i)));
            s.put("ct", amp(str(st.get("ct"))));
            s.put("lc", st.get("lc"));
            list.add(s);
        }
        Map<String, Object> tunein = new LinkedHashMap<>();
        tunein.put("base", "/sbin/tunein-station.pls");
        tunein.put("base-m3u", "/sbin/tunein-station.m3u");
        tunein.put("base-xspf", "/sbin/tunein-station.xspf");
        return shoutcastData("stationlist", "station", list, tunein);
    }

    static Map<String, Object> genreJson(Map<String, Object> g, long parentId) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("name", amp(str(g.get("name"))));
        j.put("id", g.get("id"));
        j.put("parentid", parentId);
        j.put("haschildren", g.containsKey("children") && !asList(g.get("children")).isEmpty());
        return j;
    }

    /** The directory API sent names HTML-escaped ("R&amp;B"); the app turns "&amp;" back into "&". */
    static String amp(String s) {
        return s.replace("&", "&amp;");
    }

    static Reply shoutcastData(String listKey, String itemKey, List<Object> items, Map<String, Object> tunein) {
        Map<String, Object> inner = new LinkedHashMap<>();
        if (tunein != null) {
            inner.put("tunein", tunein);
        }
        inner.put(itemKey, items);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("statusCode", 200);
        response.put("statusText", "Ok");
        response.put("data", Map.of(listKey, inner));
        return Reply.text(200, "application/json; charset=utf-8", Json.write(Map.of("response", response)));
    }

    static Reply shoutcastStatus(int code, String text) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("statusCode", code);
        response.put("statusText", text);
        return Reply.text(200, "application/json; charset=utf-8", Json.write(Map.of("response", response)));
    }

    // ---------------------------------------------------------------------------------------------
    // SHOUTcast tune-in: http://yp.shoutcast.com/sbin/tunein-station.xspf?id=N and /stream/N

    static Map<String, Object> station(String id) {
        for (Object o : asList(catalog.get("shoutcast"))) {
            for (Object c : asList(asMap(o).get("children"))) {
                for (Object s : asList(asMap(c).get("stations"))) {
                    Map<String, Object> st = asMap(s);
                    if (str(st.get("id")).equals(id)) {
                        return st;
                    }
                }
            }
        }
        return null;
    }

    static Reply shoutcastTunein(String path, Map<String, String> q, boolean https) {
        String base = (https ? "https" : "http") + "://yp.shoutcast.com";
        // Only the XSPF playlist is served; the .pls and .m3u tune-in paths named in the station
        // list's tunein block fall through to 404 here, while the directory serves all three.
        if (path.equals("/sbin/tunein-station.xspf")) {
            String id = q.getOrDefault("id", "").trim();
            Map<String, Object> st = station(id);
            if (st == null) {
                return Reply.notFound("no station with id '" + id + "'");
            }
            String name = xml(str(st.get("name")));
            String x = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\">\n"
                    + "  <title>" + name + "</title>\n"
                    + "  <trackList>\n"
                    + "    <track>\n"
                    + "      <location>" + base + "/stream/" + id + "</location>\n"
                    + "      <title>" + name + "</title>\n"
                    + "    </track>\n"
                    + "  </trackList>\n"
                    + "</playlist>\n";
            return Reply.text(200, "application/xspf+xml; charset=utf-8", x);
        }
        Matcher m = Pattern.compile("^/stream/([0-9]+)/?$").matcher(path);
        if (m.matches()) {
            Map<String, Object> st = station(m.group(1));
            if (st == null) {
                return Reply.notFound("no station with id '" + m.group(1) + "'");
            }
            // A station's live stream never ends; this one ends after two seconds.
            Reply r = new Reply(200, "audio/mpeg", silentMp3(2));
            // Only icy-name and icy-br are sent: an Icy-MetaData request header is ignored, so no
            // icy-metaint header or in-stream title metadata comes, unlike a SHOUTcast server.
            r.headers.put("icy-name", str(st.get("name")));
            r.headers.put("icy-br", str(st.get("br")));
            return r;
        }
        return Reply.notFound("no such SHOUTcast resource: " + path);
    }

    /** Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono): all-zero side info decodes to silence. */
    static byte[] silentMp3(int seconds) {
        int frameLength = 144 * 128000 / 44100; // 417 bytes, no padding
        int frames = (int) Math.ceil(seconds * 44100 / 1152.0);
        byte[] out = new byte[frames * frameLength];
        for (int f = 0; f < frames; f++) {
            int at = f * frameLength;
            out[at] = (byte) 0xFF;
            out[at + 1] = (byte) 0xFB;
            out[at + 2] = (byte) 0x90;
            out[at + 3] = (byte) 0xC4;
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Small helpers and a tiny JSON reader/writer

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : Map.of();
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : List.of();
    }

    static long asLong(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(str(o));
    }

    static String str(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof Double) {
            double d = (Double) o;
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                return String.valueOf((long) d);
            }
        }
        return String.valueOf(o);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object parseDocument() {
            Object v = value();
            ws();
            if (i != s.length()) {
                throw error("trailing text");
            }
            return v;
        }

        private RuntimeException error(String what) {
            int line = 1;
            for (int k = 0; k < Math.min(i, s.length()); k++) {
                if (s.charAt(k) == '\n') {
                    line++;
                }
            }
            return new IllegalArgumentException("catalog JSON: " + what + " at line " + line);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object value() {
            ws();
            if (i >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(i);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': return literal("true", Boolean.TRUE);
                case 'f': return literal("false", Boolean.FALSE);
                case 'n': return literal("null", null);
                default: return number();
            }
        }

        private Object literal(String word, Object v) {
            if (!s.startsWith(word, i)) {
                throw error("bad literal");
            }
            i += word.length();
            return v;
        }

        private Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            ws();
            if (s.charAt(i) == '}') {
                i++;
                return m;
            }
            while (true) {
                ws();
                if (s.charAt(i) != '"') {
                    throw error("expected a key");
                }
                String k = string();
                ws();
                if (s.charAt(i++) != ':') {
                    throw error("expected ':'");
                }
                m.put(k, value());
                ws();
                char c = s.charAt(i++);
                if (c == '}') {
                    return m;
                }
                if (c != ',') {
                    throw error("expected ',' or '}'");
                }
            }
        }

        private List<Object> array() {
            List<Object> l = new ArrayList<>();
            i++;
            ws();
            if (s.charAt(i) == ']') {
                i++;
                return l;
            }
            while (true) {
                l.add(value());
                ws();
                char c = s.charAt(i++);
                if (c == ']') {
                    return l;
                }
                if (c != ',') {
                    throw error("expected ',' or ']'");
                }
            }
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) {
                    throw error("unterminated string");
                }
                char c = s.charAt(i++);
                if (c == '"') {
                    return b.toString();
                }
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case '"': b.append('"'); break;
                    case '\\': b.append('\\'); break;
                    case '/': b.append('/'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: throw error("bad escape");
                }
            }
        }

        private Object number() {
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw error("unexpected character '" + s.charAt(i) + "'");
            }
            if (n.matches("-?\\d+")) {
                return Long.parseLong(n);
            }
            return Double.parseDouble(n);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        @SuppressWarnings("unchecked")
        private static void write(StringBuilder b, Object v) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof String) {
                quote(b, (String) v);
            } else if (v instanceof Number || v instanceof Boolean) {
                b.append(str(v));
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    if (!first) {
                        b.append(',');
                    }
                    first = false;
                    quote(b, e.getKey());
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<Object>) v) {
                    if (!first) {
                        b.append(',');
                    }
                    first = false;
                    write(b, o);
                }
                b.append(']');
            } else {
                quote(b, v.toString());
            }
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            b.append(String.format("\\u%04x", (int) c));
                        } else {
                            b.append(c);
                        }
                }
            }
            b.append('"');
        }
    }
}
