// Stand-in for the HP Smarts REST backend (BASE_URL/api/3.0/...) and its HTTPS key-check host: an in-memory server on
// the JDK's com.sun.net.httpserver, seeded from stubs/server/seed.json, whose TLS certificate is src/main/assets/hpsmarts.cer.
package com.dorvalix.hpsmarts.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static final String KEYSTORE_PASSWORD = "hpsmarts";
    static final int PAGE_SIZE = 10;
    static final String TWITTER_RULE = "^@?[A-Za-z0-9_]{1,15}$";
    static final String EMAIL_RULE = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";

    private final File seedFile;
    private JsonObject seed;
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new LinkedHashMap<>();
    private final Map<Integer, byte[]> images = new HashMap<>();
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final Map<String, List<JsonObject>> posted = new HashMap<>();
    private final List<JsonObject> analytics = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;

    public StubServer(File seed) {
        this.seedFile = seed;
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        File seed = new File(args.length > 2 ? args[2] : System.getProperty("hpsmarts.seed", "stubs/server/seed.json"));
        StubServer server = new StubServer(seed);
        server.start(httpPort, httpsPort);
        System.out.println("hpsmarts.server=" + server.baseUrl());
        System.out.println("hpsmarts.secure=" + server.secureUrl());
    }

    public void start() throws IOException {
        start(0, 0);
    }

    /** Binds both servers; the state is kept across a stop and a new start, and seeded on the first start. */
    public synchronized void start(int httpPort, int httpsPort) throws IOException {
        if (seed == null) load();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        // Bound to loopback only, so unlike the real backend the server answers only on this host.
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::handle);
        https.setExecutor(pool);
        http.start();
        https.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/3.0/";
    }

    public String secureUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    /** Back to the seeded state: users, tokens and everything posted. */
    public synchronized void reset() throws IOException {
        tokens.clear();
        images.clear();
        posted.clear();
        analytics.clear();
        load();
    }

    // ---- what tests may observe ----

    /** The stored user record (profile fields, Password, Points, Completed, Favourites, History, PushTokens...), a copy. */
    public synchronized JsonObject user(String email) {
        JsonObject u = userByEmail(email);
        return u == null ? null : u.deepCopy();
    }

    public synchronized List<String> tokens(String email) {
        List<String> list = new ArrayList<>();
        JsonObject u = userByEmail(email);
        for (Map.Entry<String, Integer> e : tokens.entrySet()) {
            if (u != null && e.getValue() == id(u)) list.add(e.getKey());
        }
        return list;
    }

    public synchronized List<JsonObject> analyticsEvents() {
        return new ArrayList<>(analytics);
    }

    /** Things the app posted, by kind: answers, competition, survey, feedback, feedbackPrompt, event, reward, storeRequest. */
    public synchronized List<JsonObject> posted(String kind) {
        return new ArrayList<>(posted.getOrDefault(kind, new ArrayList<>()));
    }

    public synchronized byte[] image(String email) {
        JsonObject u = userByEmail(email);
        return u == null ? null : images.get(id(u));
    }

    // ---- set-up ----

    private void load() throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        users.clear();
        for (JsonElement e : arr(seed, "Users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            for (String k : new String[]{"Completed", "Favourites", "Rated", "SurveysDone", "EventsAttended", "PushTokens", "History"}) {
                if (!u.has(k)) u.add(k, new JsonArray());
            }
            for (String k : new String[]{"Attempts", "Competitions"}) {
                if (!u.has(k)) u.add(k, new JsonObject());
            }
            for (JsonElement h : arr(u, "History")) {
                JsonObject ho = h.getAsJsonObject();
                if (!ho.has("DateStr")) ho.addProperty("DateStr", dateStr(str(ho, "Date", "")));
            }
            users.put(id(u), u);
        }
        for (JsonElement e : arr(seed, "Downloads")) {
            JsonObject d = e.getAsJsonObject();
            byte[] text = str(d, "FileContent", "").getBytes(StandardCharsets.UTF_8);
            if (str(d, "Extension", "").equals("zip")) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bos)) {
                    zip.putNextEntry(new ZipEntry(str(d, "FileName", "file").replaceAll("\\.zip$", "") + ".txt"));
                    zip.write(text);
                    zip.closeEntry();
                }
                text = bos.toByteArray();
            }
            files.put(id(d), text);
        }
    }

    private SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(new File(seedFile.getAbsoluteFile().getParentFile(), "stub.p12"))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            // the JDK's own TLS provider, whatever providers a test host (Robolectric) has put first
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ---- HTTP plumbing ----

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply ok(JsonElement data) {
        return reply(200, data);
    }

    private static Reply reply(int status, JsonElement data) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        return new Reply(status, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        JsonObject d = new JsonObject();
        d.addProperty("Success", false);
        d.addProperty("Error", message);
        return reply(status, d);
    }

    private static Reply success() {
        JsonObject d = new JsonObject();
        d.addProperty("Success", true);
        return ok(d);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                r = route(ex, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    /** A 640x360 PNG in one colour: a module's carousel picture. */
    private static byte[] png(String colour) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(640, 360, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.decode(colour));
        g.fillRect(0, 0, 640, 360);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private static JsonObject json(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return new JsonObject();
        return JsonParser.parseString(s).getAsJsonObject();
    }

    private Reply route(HttpExchange ex, byte[] raw) {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.equals("/") || path.isEmpty()) {
            JsonObject d = new JsonObject();
            d.addProperty("Status", "ok");
            return ok(d);
        }
        if (!path.startsWith("/api/3.0/")) return error(404, "Not found");
        String rest = path.substring("/api/3.0/".length()).replaceAll("/+$", "");
        String[] p = rest.split("/");
        int offset = 0;
        String query = ex.getRequestURI().getQuery();
        if (query != null) {
            for (String kv : query.split("&")) {
                if (kv.startsWith("s=")) offset = Math.max(0, Integer.parseInt(kv.substring(2)));
            }
        }
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        boolean put = method.equals("PUT");
        JsonObject body;
        try {
            body = (p[0].equals("user") && p.length == 3 && p[2].equals("image")) ? new JsonObject() : json(raw);
        } catch (RuntimeException e) {
            return error(400, "Body is not a JSON object");
        }

        // no authentication
        if (post && rest.equals("login")) return login(body);
        if (get && rest.equals("registration/types")) return ok(arr(seed, "RegistrationTypes"));
        if (get && rest.equals("country")) return ok(countries());
        if (get && p.length == 3 && p[0].equals("country") && p[2].equals("towns")) return ok(towns(p[1]));
        if (get && rest.equals("twitter/prompt")) {
            JsonObject d = new JsonObject();
            d.addProperty("TwitterPrompt1", str(seed, "TwitterPrompt1", ""));
            return ok(d);
        }
        if (post && rest.equals("validate/email")) return validateEmail(body);
        if (post && rest.equals("validate/twitter")) return validateTwitter(body);
        if (post && rest.equals("user")) return createUser(body);
        if (post && rest.equals("registration/store")) return newStore(body);
        if ((get || post) && p.length == 3 && p[0].equals("download") && p[2].equals("file")) return file(p[1]);
        if (get && p.length == 3 && p[0].equals("training") && p[2].equals("carousel")) {
            JsonObject m = byId(arr(seed, "Modules"), p[1]);
            if (m == null || !str(m, "CarouselColour", "").startsWith("#")) return error(404, "No carousel image");
            return new Reply(200, "image/png", png(str(m, "CarouselColour", "")));
        }
        if (get && p.length == 3 && p[0].equals("game") && p[2].equals("play")) {
            JsonObject g = byId(arr(seed, "Games"), p[1]);
            if (g == null) return error(404, "Unknown game");
            return new Reply(200, "text/html; charset=UTF-8", str(g, "Html", "").getBytes(StandardCharsets.UTF_8));
        }
        if (get && p.length == 3 && p[0].equals("user") && p[2].equals("image")) {
            byte[] img = images.get(parseInt(p[1]));
            return img == null ? error(404, "No image") : new Reply(200, "image/jpeg", img);
        }

        // authenticated
        String token = ex.getRequestHeaders().getFirst("Authorization");
        Integer uid = token == null ? null : tokens.get(token.trim());
        if (uid == null) return error(401, "Not authorised");
        JsonObject me = users.get(uid);

        if (post && rest.equals("logout")) {
            tokens.remove(token.trim());
            return success();
        }
        if (p[0].equals("user") && p.length >= 2) {
            if (parseInt(p[1]) != uid) return error(403, "Not your account");
            if (get && p.length == 2) return ok(profile(me, null));
            if (put && p.length == 3 && p[2].equals("info")) return updateInfo(me, body);
            if (put && p.length == 3 && p[2].equals("store")) return updateStore(me, body);
            if (put && p.length == 3 && p[2].equals("image")) return updateImage(me, raw);
            if (get && p.length == 3 && p[2].equals("points")) return ok(history(me));
            if (post && p.length == 3 && p[2].equals("reward")) return claimReward(me, body);
            if (get && p.length == 3 && p[2].equals("favourites")) return ok(favourites(me));
        }
        if (p[0].equals("training")) {
            if (get && p.length == 1) return ok(modules(me));
            if (get && rest.equals("training/popular")) return ok(popularModules());
            if (p.length >= 2 && p[1].equals("event")) {
                if (get && p.length == 2) return ok(events());
                if (post && p.length == 3) return awardEvent(me, p[2], body);
            }
            JsonObject m = p.length >= 2 ? byId(arr(seed, "Modules"), p[1]) : null;
            if (m == null) return error(404, "Unknown module");
            if (get && p.length == 2) return ok(module(m, me));
            if (post && p.length == 3 && p[2].equals("complete")) return complete(me, m, body);
            if (get && p.length == 4 && p[2].equals("quiz")) {
                JsonObject q = byId(arr(m, "Sections"), p[3]);
                if (q == null || !isQuiz(q)) return error(404, "Unknown quiz");
                return ok(section(q, m, me));
            }
            if (post && p.length == 4 && p[2].equals("feedback") && p[3].equals("prompt")) {
                record("feedbackPrompt", me, m, new JsonObject());
                return success();
            }
            if (post && p.length == 3 && p[2].equals("feedback")) {
                record("feedback", me, m, body);
                addOnce(arr(me, "Rated"), id(m));
                return success();
            }
        }
        if (post && p.length == 3 && p[0].equals("quiz") && p[2].equals("failed")) return failed(me, p[1], body);
        if (post && rest.equals("favourite")) return favourite(me, body);
        if (get && rest.equals("journey")) return ok(journeys(me));
        if (get && rest.equals("journey/popular")) return ok(popularJourneys());
        if (get && rest.equals("news")) return ok(news());
        if (get && p.length == 2 && p[0].equals("news")) {
            JsonObject a = byId(arr(seed, "Articles"), p[1]);
            return a == null ? error(404, "Unknown article") : ok(article(a, true));
        }
        if (get && rest.equals("download")) {
            JsonObject d = new JsonObject();
            JsonArray list = new JsonArray();
            for (JsonElement e : arr(seed, "Downloads")) list.add(download(e.getAsJsonObject()));
            d.add("Downloads", list);
            return ok(d);
        }
        if (get && rest.equals("download/filters")) return ok(downloadFilters());
        if (get && rest.equals("download/topics")) return ok(downloadTopics());
        if (get && rest.equals("competition")) {
            JsonArray list = new JsonArray();
            for (JsonElement e : arr(seed, "Competitions")) list.add(competition(e.getAsJsonObject(), me));
            return ok(list);
        }
        if (post && p.length == 3 && p[0].equals("competition") && p[2].equals("answer")) return answer(me, p[1], body);
        if (get && rest.equals("score")) return ok(scores(me));
        if (get && rest.equals("game")) {
            JsonArray list = new JsonArray();
            for (JsonElement e : arr(seed, "Games")) list.add(game(e.getAsJsonObject()));
            return ok(list);
        }
        if (get && p.length == 3 && p[0].equals("game") && p[2].equals("scores")) return gameScores(p[1], offset);
        if (get && rest.equals("help")) {
            JsonArray list = new JsonArray();
            list.add(obj(seed, "Help").deepCopy());
            return ok(list);
        }
        if (get && rest.equals("specialist")) {
            JsonObject s = obj(seed, "Specialist");
            JsonObject d = new JsonObject();
            d.addProperty("Title", str(s, "Title", ""));
            d.addProperty("Content", str(s, "Content", ""));
            d.addProperty("Style", str(s, "Style", ""));
            return ok(d);
        }
        if (post && p.length == 2 && p[0].equals("survey")) return survey(me, p[1], body);
        if (post && rest.equals("search")) return search(str(body, "SearchTerm", ""), offset);
        if (post && rest.equals("notification/register")) {
            String id = str(body, "NotificationID", "");
            if (id.isEmpty()) return error(400, "NotificationID missing");
            addOnce(arr(me, "PushTokens"), id);
            return success();
        }
        if (post && rest.equals("reporting")) {
            JsonArray events = arr(body, "Events");
            for (JsonElement e : events) analytics.add(e.getAsJsonObject());
            JsonObject d = new JsonObject();
            d.addProperty("Received", events.size());
            return ok(d);
        }
        return error(404, "Not found: " + method + " " + rest);
    }

    // ---- account ----

    private Reply login(JsonObject body) {
        JsonObject u = userByEmail(str(body, "Email", ""));
        if (u == null || !str(u, "Password", "").equals(str(body, "Password", ""))) return error(403, "Invalid credentials");
        return ok(profile(u, newToken(u)));
    }

    private String newToken(JsonObject u) {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), id(u));
        return sb.toString();
    }

    private JsonObject profile(JsonObject u, String token) {
        JsonObject d = new JsonObject();
        if (token != null) {
            d.addProperty("ID", id(u));
            d.addProperty("Auth", token);
        }
        JsonObject p = new JsonObject();
        for (String k : new String[]{"ID", "Type", "ProfileImage", "FirstName", "Surname", "Email", "Points", "RedeemablePoints",
                "Instructor", "SpecialistEnabled", "Specialist", "SpecialistNotified", "PasswordChangePrompt", "TwitterUsername",
                "TwitterLastPrompted", "TwitterNextPrompt", "NoTwitterAccount", "UsePoints", "CanRedeem"}) {
            p.add(k, u.get(k));
        }
        JsonObject spec = obj(seed, "Specialist");
        p.addProperty("SpecialistSuccessTitle", str(spec, "SuccessTitle", ""));
        p.addProperty("SpecialistSuccess", str(spec, "Success", ""));
        p.addProperty("SpecialistTooltip", str(spec, "Tooltip", ""));
        p.addProperty("TwitterPrompt1", str(seed, "TwitterPrompt1", ""));
        p.addProperty("TwitterPrompt2", str(seed, "TwitterPrompt2", ""));
        d.add("Profile", p);
        d.addProperty("PendingRewards", num(u, "PendingRewards", 0));
        d.addProperty("QrCodeStr", str(u, "QrCodeStr", ""));
        d.addProperty("RewardsEnabled", bool(u, "RewardsEnabled", false));
        d.add("SearchTags", arr(seed, "SearchTags").deepCopy());
        d.add("Navigation", navigation());
        JsonArray surveys = new JsonArray();
        for (JsonElement e : arr(seed, "Surveys")) {
            JsonObject s = e.getAsJsonObject();
            if (!contains(arr(u, "SurveysDone"), id(s))) surveys.add(surveyJson(s));
        }
        d.add("Survey", surveys);
        if (bool(u, "RewardsEnabled", false)) d.add("Voucher", obj(seed, "Voucher").deepCopy());
        JsonObject store = byId(arr(seed, "Stores"), String.valueOf(num(u, "StoreID", 0)));
        if (str(u, "Type", "").equals("Retail") && store != null) d.add("Store", storeJson(store));
        return d;
    }

    private JsonObject storeJson(JsonObject s) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"ID", "Lat", "Lng", "Type", "Title", "Address", "Town", "Postcode", "Country"}) o.add(k, s.get(k));
        JsonObject brand = byId(arr(seed, "Brands"), String.valueOf(num(s, "BrandID", 0)));
        if (brand == null) {
            o.addProperty("Brand", false);
        } else {
            JsonObject b = new JsonObject();
            b.addProperty("Title", str(brand, "Title", ""));
            b.addProperty("ID", id(brand));
            o.add("Brand", b);
        }
        return o;
    }

    private JsonArray navigation() {
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(seed, "Navigation")) {
            JsonObject n = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("ID", id(n));
            o.addProperty("SortOrder", num(n, "SortOrder", 0));
            o.addProperty("NavID", str(n, "NavID", ""));
            o.addProperty("Title", str(n, "Title", ""));
            JsonArray subs = new JsonArray();
            for (JsonElement se : arr(n, "SubItems")) {
                JsonObject s = se.getAsJsonObject();
                JsonObject so = new JsonObject();
                so.addProperty("ID", id(s));
                so.addProperty("SortOrder", num(s, "SortOrder", 0));
                so.addProperty("AppSection", str(s, "AppSection", ""));
                so.addProperty("Title", str(s, "Title", ""));
                so.addProperty("NavItemID", id(n));
                for (String k : new String[]{"TrainingModuleID", "NewsArticleID", "DownloadTopicID", "NewsTopicID", "GameID"}) {
                    so.addProperty(k, num(s, k, 0));
                }
                so.addProperty("URL", str(s, "URL", ""));
                subs.add(so);
            }
            o.addProperty("SubItemCount", subs.size());
            o.add("SubItems", subs);
            list.add(o);
        }
        return list;
    }

    private Reply updateInfo(JsonObject u, JsonObject body) {
        if (body.has("Email")) {
            String email = str(body, "Email", "").trim();
            if (!email.matches(EMAIL_RULE)) return error(400, "Invalid email");
            JsonObject other = userByEmail(email);
            if (other != null && other != u) return error(409, "Email already registered");
            u.addProperty("Email", email);
        }
        if (body.has("Password")) {
            String pw = str(body, "Password", "");
            if (pw.length() < 5) return error(400, "Password too short");
            u.addProperty("Password", pw);
            u.addProperty("PasswordChangePrompt", false);
        }
        if (body.has("FirstName")) u.addProperty("FirstName", str(body, "FirstName", ""));
        if (body.has("Surname")) u.addProperty("Surname", str(body, "Surname", ""));
        if (body.has("TwitterUsername")) {
            String handle = str(body, "TwitterUsername", "");
            if (!handle.matches(TWITTER_RULE)) return error(400, "Invalid Twitter handle");
            u.addProperty("TwitterUsername", handle.startsWith("@") ? handle : "@" + handle);
            u.addProperty("NoTwitterAccount", false);
        }
        if (bool(body, "NoTwitterAccount", false)) {
            u.addProperty("NoTwitterAccount", true);
            u.addProperty("TwitterUsername", "");
        }
        if (body.has("SpecialistNotified")) u.addProperty("SpecialistNotified", bool(body, "SpecialistNotified", false));
        return success();
    }

    private Reply updateStore(JsonObject u, JsonObject body) {
        JsonObject store = byId(arr(seed, "Stores"), str(body, "StoreID", ""));
        if (store == null) return error(404, "Unknown store");
        u.addProperty("StoreID", id(store));
        u.addProperty("Country", str(store, "Country", ""));
        return success();
    }

    private Reply updateImage(JsonObject u, byte[] raw) {
        if (raw.length == 0) return error(400, "Empty image");
        images.put(id(u), raw);
        u.addProperty("ProfileImage", baseUrl() + "user/" + id(u) + "/image?v=" + System.currentTimeMillis());
        JsonObject d = new JsonObject();
        d.addProperty("Success", true);
        d.addProperty("ProfileImage", str(u, "ProfileImage", ""));
        return ok(d);
    }

    // the points history as the app reads it: every entry with its DateStr
    private JsonArray history(JsonObject u) {
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(u, "History")) {
            JsonObject h = e.getAsJsonObject().deepCopy();
            if (!h.has("DateStr")) h.addProperty("DateStr", dateStr(str(h, "Date", "")));
            list.add(h);
        }
        return list;
    }

    private Reply claimReward(JsonObject u, JsonObject body) {
        JsonObject voucher = obj(seed, "Voucher");
        int cost = num(voucher, "Points", 0);
        int pending = num(u, "PendingRewards", 0);
        // the app shows RedeemablePoints - Voucher.Points * PendingRewards as what is left to spend
        boolean can = bool(u, "RewardsEnabled", false) && bool(u, "CanRedeem", false)
                && num(u, "RedeemablePoints", 0) - cost * (pending + 1) >= 0;
        if (can) u.addProperty("PendingRewards", pending + 1);
        JsonObject rec = new JsonObject();
        rec.addProperty("UserID", id(u));
        rec.addProperty("EmailConfirmed", bool(body, "EmailConfirmed", false));
        rec.addProperty("Granted", can);
        add("reward", rec);
        JsonObject d = new JsonObject();
        d.addProperty("Success", can);
        d.addProperty("PendingRewards", num(u, "PendingRewards", 0));
        return ok(d);
    }

    // ---- registration ----

    private JsonArray countries() {
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(seed, "Countries")) list.add(e.getAsJsonObject().deepCopy());
        return list;
    }

    private JsonArray towns(String code) {
        TreeMap<String, JsonArray> byTown = new TreeMap<>();
        for (JsonElement e : arr(seed, "Stores")) {
            JsonObject s = e.getAsJsonObject();
            if (!str(s, "Country", "").equalsIgnoreCase(code)) continue;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"Title", "ID", "Address", "Town", "Postcode", "Lat", "Lng"}) o.add(k, s.get(k));
            byTown.computeIfAbsent(str(s, "Town", ""), k -> new JsonArray()).add(o);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonArray> t : byTown.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("Town", t.getKey());
            o.add("Stores", t.getValue());
            list.add(o);
        }
        return list;
    }

    private Reply validateEmail(JsonObject body) {
        String email = str(body, "Email", "").trim();
        JsonObject d = new JsonObject();
        boolean valid = email.matches(EMAIL_RULE);
        JsonObject existing = userByEmail(email);
        d.addProperty("Valid", valid);
        d.addProperty("IsUnique", existing == null);
        boolean staffType = str(body, "TypeId", "").equals(String.valueOf(typeId("Staff")));
        d.addProperty("ValidForType", !staffType || email.toLowerCase(Locale.ROOT).endsWith("@" + str(seed, "StaffDomain", "")));
        String country = str(body, "Country", "");
        d.addProperty("ValidForSponsor", existing != null && (country.isEmpty() || str(existing, "Country", "").equalsIgnoreCase(country)));
        return ok(d);
    }

    private Reply validateTwitter(JsonObject body) {
        String handle = str(body, "Username", "");
        JsonObject d = new JsonObject();
        boolean valid = handle.matches(TWITTER_RULE);
        d.addProperty("Valid", valid);
        d.addProperty("Error", valid ? "" : "Twitter handles are 1 to 15 letters, digits or underscores");
        return ok(d);
    }

    private Reply createUser(JsonObject body) {
        for (String k : new String[]{"FirstName", "Surname", "Email", "Password", "Country", "TypeID"}) {
            if (str(body, k, "").isEmpty()) return error(400, k + " is required");
        }
        String email = str(body, "Email", "").trim();
        if (!email.matches(EMAIL_RULE)) return error(400, "Invalid email");
        if (userByEmail(email) != null) return error(409, "Email already registered");
        String type = null;
        for (JsonElement e : arr(seed, "RegistrationTypes")) {
            if (String.valueOf(id(e.getAsJsonObject())).equals(str(body, "TypeID", ""))) type = str(e.getAsJsonObject(), "Type", "");
        }
        if (type == null) return error(400, "Unknown TypeID");
        JsonObject store = byId(arr(seed, "Stores"), str(body, "StoreID", ""));
        if (type.equals("Retail") && store == null) return error(400, "Retail users need a StoreID");
        int id = 1000;
        for (int k : users.keySet()) id = Math.max(id, k);
        id++;
        JsonObject u = new JsonObject();
        u.addProperty("ID", id);
        u.addProperty("Email", email);
        u.addProperty("Password", str(body, "Password", ""));
        u.addProperty("FirstName", str(body, "FirstName", ""));
        u.addProperty("Surname", str(body, "Surname", ""));
        u.addProperty("Type", type);
        u.addProperty("Instructor", false);
        u.addProperty("StoreID", store == null ? 0 : id(store));
        u.addProperty("Country", store == null ? str(body, "Country", "") : str(store, "Country", ""));
        u.addProperty("Locale", str(body, "Locale", ""));
        u.addProperty("Town", str(body, "Town", ""));
        u.addProperty("Sponsor", str(body, "Sponsor", ""));
        u.addProperty("QrCodeStr", "HPS" + id + String.format("%04X", random.nextInt(0x10000)));
        u.addProperty("Points", 0);
        u.addProperty("RedeemablePoints", 0);
        u.addProperty("PendingRewards", 0);
        u.addProperty("ProfileImage", "false");
        u.addProperty("RewardsEnabled", type.equals("Retail"));
        u.addProperty("CanRedeem", type.equals("Retail"));
        u.addProperty("UsePoints", true);
        u.addProperty("PasswordChangePrompt", false);
        u.addProperty("SpecialistEnabled", false);
        u.addProperty("Specialist", false);
        u.addProperty("SpecialistNotified", false);
        String handle = str(body, "TwitterUsername", "");
        u.addProperty("TwitterUsername", handle.matches(TWITTER_RULE) ? (handle.startsWith("@") ? handle : "@" + handle) : "");
        u.addProperty("TwitterLastPrompted", "");
        u.addProperty("TwitterNextPrompt", "");
        u.addProperty("NoTwitterAccount", bool(body, "NoTwitterAccount", false));
        for (String k : new String[]{"Completed", "Favourites", "Rated", "SurveysDone", "EventsAttended", "PushTokens", "History"}) {
            u.add(k, new JsonArray());
        }
        u.add("Attempts", new JsonObject());
        u.add("Competitions", new JsonObject());
        users.put(id, u);
        return ok(profile(u, newToken(u)));
    }

    private Reply newStore(JsonObject body) {
        JsonArray errors = new JsonArray();
        for (String k : new String[]{"Title", "Address", "Town", "Postcode", "Country", "RequestedByEmail"}) {
            if (str(body, k, "").trim().isEmpty()) {
                JsonObject m = new JsonObject();
                m.addProperty("message", k + " is required");
                errors.add(m);
            }
        }
        if (!str(body, "Country", "").isEmpty() && byField(arr(seed, "Countries"), "Code", str(body, "Country", "")) == null) {
            JsonObject m = new JsonObject();
            m.addProperty("message", "Unknown country " + str(body, "Country", ""));
            errors.add(m);
        }
        JsonObject d = new JsonObject();
        d.addProperty("Success", errors.size() == 0);
        if (errors.size() > 0) {
            d.add("Errors", errors);
        } else {
            JsonObject rec = body.deepCopy();
            rec.addProperty("RequestID", posted("storeRequest").size() + 1);
            add("storeRequest", rec);
            d.addProperty("RequestID", num(rec, "RequestID", 0));
        }
        return ok(d);
    }

    // ---- training ----

    private boolean isQuiz(JsonObject section) {
        return str(section, "NtType", "").toLowerCase(Locale.ROOT).contains("quiz");
    }

    private JsonObject modules(JsonObject u) {
        JsonObject d = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(seed, "Modules")) list.add(module(e.getAsJsonObject(), u));
        d.add("Modules", list);
        d.add("Categories", arr(seed, "Categories").deepCopy());
        d.add("Ranges", arr(seed, "Ranges").deepCopy());
        d.add("Products", arr(seed, "Products").deepCopy());
        return d;
    }

    private JsonObject module(JsonObject m, JsonObject u) {
        int id = id(m);
        boolean done = contains(arr(u, "Completed"), id);
        JsonObject o = new JsonObject();
        o.addProperty("ID", id);
        o.addProperty("NtType", "Training module");
        o.addProperty("Type", "Training module");
        o.addProperty("Title", str(m, "Title", ""));
        o.addProperty("Strapline", str(m, "Strapline", ""));
        o.addProperty("Description", str(m, "Description", ""));
        o.addProperty("Points", num(m, "Points", 0));
        o.addProperty("SortOrder", num(m, "SortOrder", 0));
        JsonArray cats = arr(m, "CategoryIDs");
        o.addProperty("CategoryID", cats.size() > 0 ? cats.get(0).getAsInt() : 0);
        o.add("CategoryIDs", cats.deepCopy());
        o.add("RangeIDs", arr(m, "RangeIDs").deepCopy());
        o.add("ProductIDs", arr(m, "ProductIDs").deepCopy());
        o.addProperty("ImageID", 0);
        o.addProperty("Image", str(m, "Image", "false"));
        o.addProperty("CarouselImage", m.has("CarouselColour") ? baseUrl() + "training/" + id + "/carousel" : "false");
        o.addProperty("Completed", done);
        o.addProperty("Date", str(m, "Date", ""));
        o.addProperty("DateStr", str(m, "DateStr", ""));
        o.addProperty("IsNew", bool(m, "IsNew", false));
        o.addProperty("NewEndDate", str(m, "NewEndDate", ""));
        o.addProperty("NewLabel", str(m, "NewLabel", ""));
        o.addProperty("EnableFeedback", bool(m, "EnableFeedback", false));
        o.addProperty("Rated", contains(arr(u, "Rated"), id));
        for (String k : new String[]{"CompletionPrompt", "FeedbackPrompt", "InternalUseText", "SubmitFeedbackText",
                "ExtraPointsStartPrompt", "ExtraPointsFirstPrompt", "ExtraPointsSecondPrompt"}) {
            o.addProperty(k, str(m, k, ""));
        }
        o.addProperty("ExtraPointsEnabled", bool(m, "ExtraPointsEnabled", false));
        o.addProperty("ExtraPoints1st", num(m, "ExtraPoints1st", 0));
        o.addProperty("ExtraPoints2nd", num(m, "ExtraPoints2nd", 0));
        o.addProperty("AttemptCount", num(obj(u, "Attempts"), String.valueOf(id), 0));
        o.addProperty("DisplayPoints", true);
        o.addProperty("CanStart", true);
        o.addProperty("ButtonText", str(m, "ButtonText", "Start"));
        o.addProperty("Tags", String.join(" ", strings(arr(m, "Tags"))));
        JsonArray sections = new JsonArray();
        for (JsonElement e : arr(m, "Sections")) sections.add(section(e.getAsJsonObject(), m, u));
        o.add("Sections", sections);
        return o;
    }

    private JsonObject section(JsonObject s, JsonObject m, JsonObject u) {
        JsonObject o = new JsonObject();
        String type = str(s, "NtType", "");
        o.addProperty("ID", id(s));
        o.addProperty("NtType", type);
        o.addProperty("Type", type);
        o.addProperty("Title", str(s, "Title", ""));
        o.addProperty("Description", str(s, "Description", ""));
        o.addProperty("Strapline", str(s, "Strapline", ""));
        o.addProperty("SortOrder", num(s, "SortOrder", 0));
        o.addProperty("ModuleID", id(m));
        o.addProperty("ImageID", 0);
        o.addProperty("Image", str(s, "Image", "false"));
        o.addProperty("BackgroundImage", str(s, "BackgroundImage", "false"));
        o.addProperty("Opacity", 1.0);
        o.addProperty("Favourite", contains(arr(u, "Favourites"), id(m) + ":" + id(s)));
        o.addProperty("IsNew", bool(s, "IsNew", false));
        o.addProperty("NewEndDate", str(s, "NewEndDate", ""));
        o.addProperty("NewLabel", str(s, "NewLabel", ""));
        String lower = type.toLowerCase(Locale.ROOT);
        if (lower.contains("video")) {
            o.addProperty("VideoID", str(s, "VideoID", ""));
            o.addProperty("StartAt", str(s, "StartAt", "0"));
            o.addProperty("EndAt", str(s, "EndAt", "0"));
            o.addProperty("YouTubeStart", str(s, "StartAt", "0"));
            o.addProperty("AutoPlay", false);
            o.addProperty("Captions", false);
            o.addProperty("ApiKey", str(s, "ApiKey", ""));
        } else if (lower.contains("quiz")) {
            o.addProperty("Completed", contains(arr(u, "Completed"), id(m)));
            o.addProperty("AlreadyCompletedMsg", str(s, "AlreadyCompletedMsg", ""));
            o.addProperty("PassRate", str(s, "PassRate", "0"));
            o.addProperty("CompleteAllMsg", str(s, "CompleteAllMsg", ""));
            JsonArray qs = new JsonArray();
            for (JsonElement e : arr(s, "Questions")) {
                JsonObject q = e.getAsJsonObject().deepCopy();
                if (!q.has("MultiPart")) q.addProperty("MultiPart", false);
                if (!q.has("Type")) q.addProperty("Type", "Question");
                if (!q.has("Options")) q.add("Options", new JsonArray());
                if (!q.has("Images")) q.add("Images", new JsonArray());
                qs.add(q);
            }
            o.add("Questions", qs);
        }
        return o;
    }

    private JsonObject popularModules() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : arr(seed, "Modules")) list.add(e.getAsJsonObject());
        list.sort((a, b) -> completions(id(b)) != completions(id(a)) ? completions(id(b)) - completions(id(a))
                : num(a, "SortOrder", 0) - num(b, "SortOrder", 0));
        JsonArray out = new JsonArray();
        for (JsonObject m : list.subList(0, Math.min(3, list.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("ID", id(m));
            o.addProperty("Title", str(m, "Title", ""));
            o.addProperty("Completions", completions(id(m)));
            out.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("Modules", out);
        return d;
    }

    private int completions(int moduleId) {
        int n = 0;
        for (JsonObject u : users.values()) if (contains(arr(u, "Completed"), moduleId)) n++;
        return n;
    }

    /** Counts correct answers of a posted "Answers" list against the quiz's own answers. */
    private int judge(JsonObject quiz, JsonArray answers) {
        int correct = 0;
        for (JsonElement e : answers) {
            JsonObject a = e.getAsJsonObject();
            JsonObject q = byId(arr(quiz, "Questions"), str(a, "qid", ""));
            if (q == null || !a.has("answer")) continue;
            String given = str(a, "answer", "").trim();
            JsonElement expected = q.get("Answer");
            if (expected.isJsonArray()) {
                TreeSet<String> want = new TreeSet<>();
                for (String x : strings(expected.getAsJsonArray())) want.add(x.trim().toLowerCase(Locale.ROOT));
                TreeSet<String> got = new TreeSet<>();
                for (String x : given.split(",")) if (!x.trim().isEmpty()) got.add(x.trim().toLowerCase(Locale.ROOT));
                if (want.equals(got)) correct++;
            } else if (expected.getAsString().trim().equalsIgnoreCase(given)) {
                correct++;
            }
        }
        return correct;
    }

    private JsonObject quizOf(JsonObject m) {
        for (JsonElement e : arr(m, "Sections")) if (isQuiz(e.getAsJsonObject())) return e.getAsJsonObject();
        return null;
    }

    private Reply complete(JsonObject u, JsonObject m, JsonObject body) {
        JsonObject quiz = quizOf(m);
        int correct = quiz == null ? 0 : judge(quiz, arr(body, "Answers"));
        boolean passed = bool(body, "Complete", false) && (quiz == null || correct >= parseInt(str(quiz, "PassRate", "0")));
        JsonObject rec = body.deepCopy();
        rec.addProperty("Passed", passed);
        rec.addProperty("Correct", correct);
        record("answers", u, m, rec);
        String key = String.valueOf(id(m));
        int attempts = num(obj(u, "Attempts"), key, 0);
        int awarded = 0;
        boolean already = contains(arr(u, "Completed"), id(m));
        if (!already) obj(u, "Attempts").addProperty(key, attempts + 1);
        if (passed && !already) {
            arr(u, "Completed").add(id(m));
            awarded += award(u, num(m, "Points", 0), "Completed module: " + str(m, "Title", ""));
            if (bool(m, "ExtraPointsEnabled", false) && attempts < 2) {
                awarded += award(u, num(m, attempts == 0 ? "ExtraPoints1st" : "ExtraPoints2nd", 0), "Extra points: " + str(m, "Title", ""));
            }
            for (JsonElement e : arr(seed, "Journeys")) {
                JsonObject j = e.getAsJsonObject();
                if (contains(arr(j, "ModuleIDs"), id(m)) && journeyDone(j, u)) {
                    awarded += award(u, num(j, "BonusPoints", 0), "Completed journey: " + str(j, "Title", ""));
                }
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("Success", passed);
        d.addProperty("Correct", correct);
        d.addProperty("AlreadyCompleted", already);
        d.addProperty("PointsAwarded", awarded);
        d.addProperty("Points", num(u, "Points", 0));
        return ok(d);
    }

    private Reply failed(JsonObject u, String quizId, JsonObject body) {
        for (JsonElement e : arr(seed, "Modules")) {
            JsonObject m = e.getAsJsonObject();
            JsonObject q = byId(arr(m, "Sections"), quizId);
            if (q == null || !isQuiz(q)) continue;
            JsonObject rec = body.deepCopy();
            rec.addProperty("Passed", false);
            rec.addProperty("Correct", judge(q, arr(body, "Answers")));
            rec.addProperty("QuizID", id(q));
            record("answers", u, m, rec);
            String key = String.valueOf(id(m));
            int attempts = num(obj(u, "Attempts"), key, 0) + 1;
            obj(u, "Attempts").addProperty(key, attempts);
            JsonObject d = new JsonObject();
            d.addProperty("Success", true);
            d.addProperty("AttemptCount", attempts);
            return ok(d);
        }
        return error(404, "Unknown quiz");
    }

    private int award(JsonObject u, int points, String reason) {
        if (points == 0) return 0;
        u.addProperty("Points", num(u, "Points", 0) + points);
        u.addProperty("RedeemablePoints", num(u, "RedeemablePoints", 0) + points);
        JsonObject h = new JsonObject();
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date());
        h.addProperty("Points", points);
        h.addProperty("Reason", reason);
        h.addProperty("Date", now);
        h.addProperty("DateStr", dateStr(now));
        arr(u, "History").add(h);
        return points;
    }

    private Reply favourite(JsonObject u, JsonObject body) {
        JsonObject m = byId(arr(seed, "Modules"), str(body, "ModuleID", ""));
        JsonObject s = m == null ? null : byId(arr(m, "Sections"), str(body, "SectionID", ""));
        if (s == null) return error(404, "Unknown section");
        String key = id(m) + ":" + id(s);
        JsonArray favs = arr(u, "Favourites");
        boolean fav = bool(body, "Favourite", false);
        if (fav) {
            addOnce(favs, key);
        } else {
            for (int i = favs.size() - 1; i >= 0; i--) if (favs.get(i).getAsString().equals(key)) favs.remove(i);
        }
        JsonObject d = new JsonObject();
        d.addProperty("Success", true);
        d.addProperty("Favourite", fav);
        return ok(d);
    }

    private JsonArray favourites(JsonObject u) {
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(seed, "Modules")) {
            JsonObject m = e.getAsJsonObject();
            JsonArray sections = new JsonArray();
            for (JsonElement se : arr(m, "Sections")) {
                if (contains(arr(u, "Favourites"), id(m) + ":" + id(se.getAsJsonObject()))) sections.add(section(se.getAsJsonObject(), m, u));
            }
            if (sections.size() == 0) continue;
            JsonObject o = new JsonObject();
            o.addProperty("ModuleTitle", str(m, "Title", ""));
            o.addProperty("ModuleID", id(m));
            o.add("Sections", sections);
            list.add(o);
        }
        return list;
    }

    private boolean journeyDone(JsonObject j, JsonObject u) {
        for (JsonElement e : arr(j, "ModuleIDs")) if (!contains(arr(u, "Completed"), e.getAsInt())) return false;
        return true;
    }

    private JsonObject journeys(JsonObject u) {
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(seed, "Journeys")) {
            JsonObject j = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("ID", id(j));
            o.addProperty("Type", "Training journey");
            for (String k : new String[]{"Title", "Strapline", "Description", "ButtonText", "ReleaseDate", "Date", "DateStr", "NewEndDate", "NewLabel", "Keywords"}) {
                o.addProperty(k, str(j, k, ""));
            }
            o.addProperty("BonusColour", str(j, "BonusColour", "#0096D6"));
            o.addProperty("BonusPoints", num(j, "BonusPoints", 0));
            o.addProperty("SortOrder", num(j, "SortOrder", 0));
            o.addProperty("ForceModuleOrder", bool(j, "ForceModuleOrder", false));
            o.addProperty("StartImmediately", true);
            o.addProperty("EndNever", true);
            o.addProperty("IsNew", bool(j, "IsNew", false));
            JsonArray cats = arr(j, "CategoryIDs");
            o.addProperty("CategoryID", cats.size() > 0 ? cats.get(0).getAsInt() : 0);
            o.add("CategoryIDs", cats.deepCopy());
            o.add("RangeIDs", arr(j, "RangeIDs").deepCopy());
            o.add("ProductIDs", arr(j, "ProductIDs").deepCopy());
            JsonArray mods = new JsonArray();
            int total = num(j, "BonusPoints", 0);
            int done = 0;
            for (JsonElement me : arr(j, "ModuleIDs")) {
                JsonObject m = byId(arr(seed, "Modules"), me.getAsString());
                mods.add(module(m, u));
                total += num(m, "Points", 0);
                if (contains(arr(u, "Completed"), id(m))) done++;
            }
            o.add("Modules", mods);
            o.addProperty("TotalPoints", total);
            o.addProperty("IsComplete", done == mods.size());
            o.addProperty("CompletionPercent", String.valueOf(mods.size() == 0 ? 0 : done * 100 / mods.size()));
            o.addProperty("CompletionNumeric", done + "/" + mods.size());
            o.addProperty("JourneyImage", "false");
            o.addProperty("CarouselImage", "false");
            o.addProperty("BackgroundImage", "false");
            o.addProperty("BackgroundOpacity", 1.0);
            o.addProperty("DisplayPoints", true);
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("Journeys", list);
        d.add("Categories", arr(seed, "Categories").deepCopy());
        d.add("Ranges", arr(seed, "Ranges").deepCopy());
        d.add("Products", arr(seed, "Products").deepCopy());
        return d;
    }

    private JsonObject popularJourneys() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : arr(seed, "Journeys")) list.add(e.getAsJsonObject());
        list.sort((a, b) -> journeyCompletions(b) - journeyCompletions(a));
        JsonArray out = new JsonArray();
        for (JsonObject j : list) {
            JsonObject o = new JsonObject();
            o.addProperty("ID", id(j));
            o.addProperty("Title", str(j, "Title", ""));
            out.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("Journeys", out);
        return d;
    }

    private int journeyCompletions(JsonObject j) {
        int n = 0;
        for (JsonElement e : arr(j, "ModuleIDs")) n += completions(e.getAsInt());
        return n;
    }

    private JsonObject events() {
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(seed, "Events")) {
            JsonObject ev = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("ID", id(ev));
            o.addProperty("Type", "Training event");
            o.addProperty("Title", str(ev, "Title", ""));
            o.addProperty("Description", str(ev, "Description", ""));
            o.addProperty("Points", String.valueOf(num(ev, "Points", 0)));
            o.addProperty("EventLocation", str(ev, "EventLocation", ""));
            list.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("Events", list);
        return d;
    }

    private Reply awardEvent(JsonObject me, String eventId, JsonObject body) {
        JsonObject ev = byId(arr(seed, "Events"), eventId);
        if (ev == null) return error(404, "Unknown event");
        JsonObject d = new JsonObject();
        if (!bool(me, "Instructor", false)) {
            d.addProperty("Success", false);
            d.addProperty("Error", "Only instructors can award event points");
            return ok(d);
        }
        JsonArray awarded = new JsonArray();
        JsonArray unknown = new JsonArray();
        for (String code : strings(arr(body, "Users"))) {
            String c = code.startsWith("HpUser:") ? code.substring("HpUser:".length()) : code;
            JsonObject u = byField(new ArrayList<>(users.values()), "QrCodeStr", c.trim());
            if (u == null) {
                unknown.add(code);
            } else if (!contains(arr(u, "EventsAttended"), id(ev))) {
                arr(u, "EventsAttended").add(id(ev));
                award(u, num(ev, "Points", 0), "Attended training event: " + str(ev, "Title", ""));
                awarded.add(str(u, "Email", ""));
            }
        }
        JsonObject rec = body.deepCopy();
        rec.addProperty("EventID", id(ev));
        rec.addProperty("InstructorID", id(me));
        rec.add("Awarded", awarded);
        rec.add("Unknown", unknown);
        add("event", rec);
        d.addProperty("Success", true);
        d.add("Awarded", awarded.deepCopy());
        d.add("Unknown", unknown.deepCopy());
        return ok(d);
    }

    // ---- content ----

    private JsonArray topics(JsonArray ids, JsonArray all, String type) {
        JsonArray out = new JsonArray();
        for (JsonElement e : ids) {
            JsonObject t = byId(all, e.getAsString());
            if (t == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("ID", id(t));
            o.addProperty("Title", str(t, "Title", ""));
            o.addProperty("Type", type);
            out.add(o);
        }
        return out;
    }

    private JsonObject article(JsonObject a, boolean full) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", id(a));
        o.addProperty("Type", "News article");
        for (String k : new String[]{"Title", "Strapline", "Teaser", "Date", "DateStr", "NewEndDate", "NewLabel"}) o.addProperty(k, str(a, k, ""));
        o.add("Topics", topics(arr(a, "TopicIDs"), arr(seed, "NewsTopics"), "News topic"));
        o.addProperty("ListingThumbnail", "false");
        o.addProperty("ListingImage", "false");
        o.addProperty("IsNew", bool(a, "IsNew", false));
        o.addProperty("Tags", String.join(" ", strings(arr(a, "Tags"))));
        if (full) {
            o.addProperty("Content", str(a, "Content", ""));
            o.addProperty("Style", str(seed, "NewsStyle", ""));
        }
        return o;
    }

    private JsonObject news() {
        JsonArray list = new JsonArray();
        TreeSet<String> years = new TreeSet<>();
        for (JsonElement e : arr(seed, "Articles")) {
            list.add(article(e.getAsJsonObject(), false));
            years.add(str(e.getAsJsonObject(), "Date", "0000").substring(0, 4));
        }
        JsonArray topics = new JsonArray();
        for (JsonElement e : arr(seed, "NewsTopics")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            t.addProperty("Type", "News topic");
            topics.add(t);
        }
        JsonObject d = new JsonObject();
        d.add("Articles", list);
        d.add("Topics", topics);
        JsonArray ys = new JsonArray();
        for (String y : years.descendingSet()) ys.add(y);
        d.add("Years", ys);
        return d;
    }

    private JsonObject download(JsonObject dl) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", id(dl));
        o.add("Topics", topics(arr(dl, "TopicIDs"), arr(seed, "DownloadTopics"), "Download topic"));
        for (String k : new String[]{"Type", "Title", "Description", "FileName", "Extension", "Date", "DateStr", "NewEndDate", "NewLabel"}) {
            o.addProperty(k, str(dl, k, ""));
        }
        byte[] f = files.get(id(dl));
        o.addProperty("FileSize", Math.max(1, (f == null ? 0 : f.length) / 1024) + " KB");
        o.addProperty("FileURL", baseUrl() + "download/" + id(dl) + "/file");
        o.addProperty("Image", "false");
        o.addProperty("ThumbImage", "false");
        o.addProperty("IsNew", bool(dl, "IsNew", false));
        o.addProperty("Tags", String.join(" ", strings(arr(dl, "Tags"))));
        return o;
    }

    private JsonArray downloadTopics() {
        JsonArray list = new JsonArray();
        for (JsonElement e : arr(seed, "DownloadTopics")) {
            JsonObject t = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("ID", id(t));
            o.addProperty("Title", str(t, "Title", ""));
            o.addProperty("Type", "Download topic");
            o.addProperty("SortOrder", num(t, "SortOrder", 0));
            o.addProperty("ListingThumb", "false");
            o.addProperty("ListingImage", "false");
            o.addProperty("IsNew", false);
            o.addProperty("NewEndDate", "");
            o.addProperty("NewLabel", "");
            o.addProperty("ShowAsTile", bool(t, "ShowAsTile", true));
            list.add(o);
        }
        return list;
    }

    private JsonObject downloadFilters() {
        TreeSet<String> years = new TreeSet<>();
        for (JsonElement e : arr(seed, "Downloads")) years.add(str(e.getAsJsonObject(), "Date", "0000").substring(0, 4));
        JsonObject d = new JsonObject();
        d.add("Topics", downloadTopics());
        d.add("FileTypes", arr(seed, "FileTypes").deepCopy());
        JsonArray ys = new JsonArray();
        for (String y : years.descendingSet()) ys.add(y);
        d.add("Years", ys);
        return d;
    }

    private Reply file(String downloadId) {
        JsonObject dl = byId(arr(seed, "Downloads"), downloadId);
        if (dl == null) return error(404, "Unknown download");
        String ext = str(dl, "Extension", "");
        return new Reply(200, ext.equals("zip") ? "application/zip" : ext.equals("pdf") ? "application/pdf" : "application/octet-stream",
                files.get(id(dl)));
    }

    private JsonObject competition(JsonObject c, JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", id(c));
        o.addProperty("Type", "Competition");
        for (String k : new String[]{"Title", "Intro", "ExpiryDate", "ExpiryDateStr", "AnnounceDate", "AnnounceDateStr", "Question", "Terms"}) {
            o.addProperty(k, str(c, k, ""));
        }
        o.add("Options", arr(c, "Options").deepCopy());
        o.addProperty("ForHomePage", false);
        o.addProperty("ReEntryDelay", 0);
        o.addProperty("StartImmediately", true);
        o.addProperty("EndNever", false);
        o.addProperty("ModuleID", num(c, "ModuleID", 0));
        if (c.has("Image")) o.addProperty("CompImage", str(c, "Image", ""));
        o.addProperty("CanEnter", !obj(u, "Competitions").has(String.valueOf(id(c))));
        o.addProperty("Tags", String.join(" ", strings(arr(c, "Tags"))));
        return o;
    }

    private Reply answer(JsonObject u, String compId, JsonObject body) {
        JsonObject c = byId(arr(seed, "Competitions"), compId);
        if (c == null) return error(404, "Unknown competition");
        if (obj(u, "Competitions").has(String.valueOf(id(c)))) return error(409, "Already entered");
        String given = str(body, "Answer", "");
        boolean correct = given.trim().equalsIgnoreCase(str(c, "CorrectAnswer", "").trim());
        obj(u, "Competitions").addProperty(String.valueOf(id(c)), given);
        JsonObject rec = new JsonObject();
        rec.addProperty("UserID", id(u));
        rec.addProperty("CompetitionID", id(c));
        rec.addProperty("Answer", given);
        rec.addProperty("Correct", correct);
        add("competition", rec);
        JsonObject d = new JsonObject();
        d.addProperty("Success", correct);
        return ok(d);
    }

    private JsonObject game(JsonObject g) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", id(g));
        o.addProperty("Type", "Game");
        for (String k : new String[]{"Title", "Description", "ReleaseDate", "DateStr"}) o.addProperty(k, str(g, k, ""));
        o.addProperty("Url", baseUrl() + "game/" + id(g) + "/play");
        o.addProperty("Image", "");
        return o;
    }

    private Reply gameScores(String gameId, int offset) {
        if (byId(arr(seed, "Games"), gameId) == null) return error(404, "Unknown game");
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : arr(seed, "GameScores")) {
            if (str(e.getAsJsonObject(), "GameID", "").equals(gameId)) list.add(e.getAsJsonObject());
        }
        list.sort((a, b) -> num(b, "Score", 0) - num(a, "Score", 0));
        JsonArray out = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + PAGE_SIZE); i++) {
            JsonObject s = list.get(i);
            JsonObject u = users.get(num(s, "UserID", 0));
            JsonObject store = u == null ? null : byId(arr(seed, "Stores"), String.valueOf(num(u, "StoreID", 0)));
            JsonObject o = new JsonObject();
            o.addProperty("Score", String.valueOf(num(s, "Score", 0)));
            o.addProperty("Name", u == null ? "" : str(u, "FirstName", "") + " " + str(u, "Surname", ""));
            o.addProperty("Store", store == null ? "" : str(store, "Title", ""));
            o.addProperty("Date", str(s, "Date", ""));
            out.add(o);
        }
        JsonObject pag = new JsonObject();
        pag.addProperty("TotalItems", list.size());
        pag.addProperty("Offset", offset);
        pag.addProperty("PageSize", PAGE_SIZE);
        JsonObject d = new JsonObject();
        d.add("Pagination", pag);
        d.add("Scores", out);
        return ok(d);
    }

    // ---- scores ----

    private JsonObject scores(JsonObject me) {
        JsonObject myStore = byId(arr(seed, "Stores"), String.valueOf(num(me, "StoreID", 0)));
        List<JsonObject> storeUsers = new ArrayList<>();
        List<JsonObject> countryUsers = new ArrayList<>();
        for (JsonObject u : users.values()) {
            if (myStore != null && num(u, "StoreID", 0) == id(myStore)) storeUsers.add(u);
            if (str(u, "Country", "").equals(str(me, "Country", ""))) countryUsers.add(u);
        }
        JsonArray stores = new JsonArray();
        if (myStore != null) {
            List<JsonObject> brandStores = new ArrayList<>();
            Map<Integer, Integer> sums = new HashMap<>();
            for (JsonElement e : arr(seed, "Stores")) {
                JsonObject s = e.getAsJsonObject();
                if (num(s, "BrandID", 0) != num(myStore, "BrandID", -1)) continue;
                brandStores.add(s);
                int sum = 0;
                for (JsonObject u : users.values()) if (num(u, "StoreID", 0) == id(s)) sum += num(u, "Points", 0);
                sums.put(id(s), sum);
            }
            brandStores.sort((a, b) -> sums.get(id(b)) - sums.get(id(a)));
            int pos = 1;
            for (JsonObject s : brandStores) {
                JsonObject o = new JsonObject();
                o.addProperty("ID", id(s));
                o.addProperty("Title", str(s, "Title", ""));
                o.addProperty("Town", str(s, "Town", ""));
                o.addProperty("StorePoints", sums.get(id(s)));
                o.addProperty("Position", pos++);
                o.addProperty("CurrentStore", id(s) == id(myStore));
                stores.add(o);
            }
        }
        JsonObject brand = new JsonObject();
        brand.add("MyStore", ranking(storeUsers, me));
        brand.add("Stores", stores);
        JsonObject country = new JsonObject();
        country.add("Users", ranking(countryUsers, me));
        JsonObject d = new JsonObject();
        d.add("Brand", brand);
        d.add("Country", country);
        return d;
    }

    private JsonArray ranking(List<JsonObject> list, JsonObject me) {
        list.sort((a, b) -> num(b, "Points", 0) - num(a, "Points", 0));
        JsonArray out = new JsonArray();
        int pos = 1;
        for (JsonObject u : list) {
            JsonObject o = new JsonObject();
            o.addProperty("ID", id(u));
            o.addProperty("Position", pos++);
            o.addProperty("Name", str(u, "FirstName", "") + " " + str(u, "Surname", ""));
            o.addProperty("Points", num(u, "Points", 0));
            o.addProperty("CurrentUser", id(u) == id(me));
            o.addProperty("Specialist", bool(u, "Specialist", false));
            out.add(o);
        }
        return out;
    }

    // ---- surveys ----

    private JsonObject surveyJson(JsonObject s) {
        JsonObject o = s.deepCopy();
        JsonArray qs = new JsonArray();
        for (JsonElement e : arr(s, "Questions")) {
            JsonObject q = e.getAsJsonObject().deepCopy();
            if (!q.has("MultiPart")) q.addProperty("MultiPart", false);
            if (!q.has("Type")) q.addProperty("Type", "Question");
            if (!q.has("Options")) q.add("Options", new JsonArray());
            if (!q.has("RangeMin")) q.addProperty("RangeMin", "0");
            if (!q.has("RangeMax")) q.addProperty("RangeMax", "0");
            qs.add(q);
        }
        o.add("Questions", qs);
        return o;
    }

    private Reply survey(JsonObject u, String surveyId, JsonObject body) {
        JsonObject s = byId(arr(seed, "Surveys"), surveyId);
        if (s == null) return error(404, "Unknown survey");
        String action = str(body, "Action", "");
        if (!action.equals("Remind") && !action.equals("Decline") && !action.equals("Complete")) return error(400, "Unknown action");
        if (action.equals("Decline") && !bool(s, "CanDecline", false)) return error(400, "Survey cannot be declined");
        JsonObject rec = body.deepCopy();
        rec.addProperty("UserID", id(u));
        rec.addProperty("SurveyID", id(s));
        add("survey", rec);
        if (!action.equals("Remind")) addOnce(arr(u, "SurveysDone"), id(s));
        return success();
    }

    // ---- search ----

    private Reply search(String term, int offset) {
        String[] words = term.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JsonObject> hits = new ArrayList<>();
        collect(hits, words, arr(seed, "Modules"), "HpTrainingModule", "Description");
        collect(hits, words, arr(seed, "Articles"), "HpNewsArticle", "Teaser");
        collect(hits, words, arr(seed, "Downloads"), "HpDownload", "Description");
        collect(hits, words, arr(seed, "Competitions"), "HpCompetition", "Intro");
        JsonObject d = new JsonObject();
        if (term.trim().isEmpty() || hits.isEmpty()) {
            d.addProperty("SearchResults", false);
            d.addProperty("SearchTerm", term);
            return ok(d);
        }
        hits.sort((a, b) -> num(b, "Score", 0) - num(a, "Score", 0));
        JsonArray results = new JsonArray();
        for (int i = offset; i < Math.min(hits.size(), offset + PAGE_SIZE); i++) {
            hits.get(i).addProperty("Position", i + 1);
            results.add(hits.get(i));
        }
        JsonObject pag = new JsonObject();
        pag.addProperty("TotalItems", hits.size());
        pag.addProperty("Offset", offset);
        pag.addProperty("PageSize", PAGE_SIZE);
        JsonObject sr = new JsonObject();
        sr.add("Pagination", pag);
        sr.add("Results", results);
        d.add("SearchResults", sr);
        d.addProperty("SearchTerm", term);
        return ok(d);
    }

    private void collect(List<JsonObject> hits, String[] words, JsonArray items, String type, String descKey) {
        for (JsonElement e : items) {
            JsonObject it = e.getAsJsonObject();
            String title = str(it, "Title", "");
            String desc = str(it, descKey, "").replaceAll("<[^>]*>", "");
            String tags = String.join(" ", strings(arr(it, "Tags")));
            int score = 0;
            for (String w : words) {
                int s = (title.toLowerCase(Locale.ROOT).contains(w) ? 3 : 0) + (tags.toLowerCase(Locale.ROOT).contains(w) ? 2 : 0)
                        + (desc.toLowerCase(Locale.ROOT).contains(w) ? 1 : 0);
                if (s == 0) {
                    score = 0;
                    break;
                }
                score += s;
            }
            if (score == 0) continue;
            String date = str(it, type.equals("HpCompetition") ? "AnnounceDate" : "Date", "");
            JsonObject o = new JsonObject();
            o.addProperty("ID", String.valueOf(id(it)));
            o.addProperty("Score", score);
            o.addProperty("Position", 0);
            o.addProperty("Type", type);
            o.addProperty("Tags", tags);
            o.addProperty("Title", title);
            o.addProperty("Description", desc);
            o.addProperty("FileName", str(it, "FileName", ""));
            o.addProperty("Date", date);
            o.addProperty("DateStr", str(it, type.equals("HpCompetition") ? "AnnounceDateStr" : "DateStr", dateStr(date)));
            hits.add(o);
        }
    }

    // ---- small helpers ----

    private void record(String kind, JsonObject u, JsonObject m, JsonObject body) {
        JsonObject rec = body.deepCopy();
        rec.addProperty("UserID", id(u));
        rec.addProperty("ModuleID", id(m));
        add(kind, rec);
    }

    private void add(String kind, JsonObject rec) {
        posted.computeIfAbsent(kind, k -> new ArrayList<>()).add(rec);
    }

    private int typeId(String type) {
        JsonObject t = byField(arr(seed, "RegistrationTypes"), "Type", type);
        return t == null ? -1 : id(t);
    }

    private JsonObject userByEmail(String email) {
        return byField(new ArrayList<>(users.values()), "Email", email.trim());
    }

    private static JsonObject byField(Iterable<?> items, String key, String value) {
        for (Object e : items) {
            JsonObject o = e instanceof JsonObject ? (JsonObject) e : ((JsonElement) e).getAsJsonObject();
            if (str(o, key, "").equalsIgnoreCase(value)) return o;
        }
        return null;
    }

    private static JsonObject byId(JsonArray items, String id) {
        for (JsonElement e : items) {
            if (String.valueOf(id(e.getAsJsonObject())).equals(id.trim())) return e.getAsJsonObject();
        }
        return null;
    }

    private static int id(JsonObject o) {
        return num(o, "ID", -1);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String str(JsonObject o, String k, String def) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? def : e.getAsString();
    }

    private static int num(JsonObject o, String k, int def) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonPrimitive()) return def;
        try {
            return e.getAsInt();
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    private static boolean bool(JsonObject o, String k, boolean def) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() ? def : e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : Boolean.parseBoolean(e.getAsString());
    }

    private static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static List<String> strings(JsonArray a) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : a) list.add(e.getAsString());
        return list;
    }

    private static boolean contains(JsonArray a, Object v) {
        for (JsonElement e : a) if (e.getAsString().equals(String.valueOf(v))) return true;
        return false;
    }

    private static void addOnce(JsonArray a, Object v) {
        if (contains(a, v)) return;
        if (v instanceof Number) a.add((Number) v);
        else a.add(String.valueOf(v));
    }

    private static String dateStr(String date) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).parse(date);
            return new SimpleDateFormat("dd MMM yyyy", Locale.UK).format(d);
        } catch (Exception e) {
            return date;
        }
    }
}
