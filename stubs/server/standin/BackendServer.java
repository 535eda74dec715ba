// Stand-in for the app's backend (test code): one small HTTPS server on 127.0.0.1:443 that answers
// for every host the app names (the test JVM resolves them all to this machine through
// -Djdk.net.hosts.file). The catalogue, accounts and ad come from data/backend.json; patient
// records live in memory (seeded from it), with ids from counters. Requests are told apart by their path.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Use: {@code BackendServer s = BackendServer.start(); ... s.stop();}. The key is the PKCS12 file
 * build/hosts.sh makes (the same file the test JVM trusts): -Dstandin.keystore, else
 * -Djavax.net.ssl.trustStore, else target/tls/server.p12, password changeit.
 */
public final class BackendServer {

    /** Format of every date the server writes (and of the dates in backend.json). */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** Where generated files (photos, PDFs) are served; a host the app names. */
    static final String FILES = "https://care-portal.example/files/";
    static final String[] PROFILE = {"name", "first_name", "email", "phone", "adeli", "address", "postalCode",
            "city", "rpps", "finess", "activity", "profession"};

    private final HttpsServer http;
    private final ExecutorService workers;
    private final File dataDir;
    private final Map<String, Object> data;
    private volatile boolean failing;

    /** Sessions outlive an instance, as a server's survive its restart; the patient records below do not. */
    private static final Map<Long, String> secrets = new HashMap<>();
    private static final Map<Long, String> authTokens = new HashMap<>();
    private final Map<String, Long> counters = new HashMap<>();
    private final Map<Long, Map<String, Object>> patients = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> wounds = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> documents = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> pictures = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> comments = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> shares = new LinkedHashMap<>();
    private final List<Object> callMe = new ArrayList<>();
    private final List<Object> mails = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    /** Set by auth() when the credentials are refused: the reply to send. */
    private Map<String, Object> refusal;

    /** Starts on the data dir named by -Dstandin.data, else stubs/server/data (the project root under Maven). */
    public static BackendServer start() {
        return start(new File(System.getProperty("standin.data", "stubs/server/data")));
    }

    @SuppressWarnings("unchecked")
    public static BackendServer start(File dataDir) {
        try {
            Map<String, Object> data = (Map<String, Object>) Json.parse(
                    new String(Files.readAllBytes(new File(dataDir, "backend.json").toPath()), StandardCharsets.UTF_8));
            return new BackendServer(dataDir, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private BackendServer(File dataDir, Map<String, Object> data) throws Exception {
        this.dataDir = dataDir;
        this.data = data;
        seed("patients", "patient", patients);
        seed("patient_wounds", "patient_wound", wounds);
        seed("shares", "share", shares);
        String store = System.getProperty("standin.keystore",
                System.getProperty("javax.net.ssl.trustStore", "target/tls/server.p12"));
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::handle);
        workers = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(workers);
        http.start();
    }

    public void stop() {
        http.stop(0);
        workers.shutdownNow();
    }

    /** While true, every request is answered with HTTP 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** What the server holds, as JSON: patients, patient_wounds, wound_documents, wound_pictures, comments, shares, call_me, mails. */
    public synchronized String state() {
        return Json.write(obj("patients", new ArrayList<>(patients.values()), "patient_wounds", new ArrayList<>(wounds.values()),
                "wound_documents", new ArrayList<>(documents.values()), "wound_pictures", new ArrayList<>(pictures.values()),
                "comments", new ArrayList<>(comments.values()), "shares", new ArrayList<>(shares.values()),
                "call_me", callMe, "mails", mails));
    }

    /** Runs alone: binds 443 (root), needs the app's host names pointed at 127.0.0.1. Args: [data dir]. */
    public static void main(String[] args) throws InterruptedException {
        BackendServer s = args.length > 0 ? start(new File(args[0])) : start();
        System.out.println("Backend stand-in listening on https://127.0.0.1:443 (data: " + s.dataDir + ")");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (failing) {
                send(ex, 500, "text/plain", "Erreur du serveur".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] f;
                synchronized (this) {
                    f = file(path.substring(7));
                }
                if (f == null) send(ex, 404, "text/plain", "Introuvable".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, type(path), f);
                return;
            }
            Object reply;
            synchronized (this) {
                reply = route(ex.getRequestMethod(), path, query(ex.getRequestURI()), body,
                        ex.getRequestHeaders().getFirst("Content-Type"));
            }
            int code = reply == null ? 404 : 200;
            if (reply == null) reply = obj("success", false, "message", "Introuvable");
            send(ex, code, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static String type(String path) {
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".gif")) return "image/gif";
        if (path.endsWith(".pdf")) return "application/pdf";
        return "image/jpeg";
    }

    /** Query values are decoded as a server decodes them: %XX escapes, and '+' as a space. */
    private static Map<String, String> query(URI uri) {
        Map<String, String> m = new HashMap<>();
        String q = uri.getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) m.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(byte[] raw) {
        String s = new String(raw, StandardCharsets.UTF_8).trim();
        if (s.startsWith("{")) return (Map<String, Object>) Json.parse(s);
        Map<String, Object> m = new LinkedHashMap<>(); // form fields
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) m.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private Object route(String method, String path, Map<String, String> q, byte[] raw, String contentType) {
        if (path.equals("/dossiers/search_city")) return cities(q.get("search"));
        if (!path.startsWith("/api/v1/")) return null;
        String p = path.substring(8).replaceAll("/+$", "");
        String key = method + " " + p.replaceAll("/\\d+(?=/|$)", "/#");
        long id = -1;
        for (String seg : p.split("/")) if (seg.matches("\\d+")) { id = Long.parseLong(seg); break; }
        if (key.equals("POST wound_picture")) return uploadPicture(q, raw, contentType);
        Map<String, Object> b = method.equals("POST") || method.equals("PUT") ? body(raw) : new HashMap<>();
        switch (key) {
            // accounts and tools (the app's own host)
            case "POST user/connect": return connect(b);
            case "POST user/validate": return validate(b);
            case "GET user/lost_pass": return lostPass(q.get("email"));
            case "GET user": return profile(q);
            case "PUT user/#": return updateProfile(b);
            case "GET tool": return obj("success", true, "tools", data.get("tools"));
            // catalogue
            case "GET category": return obj("success", true, "categories", data.get("categories"));
            case "GET laboratory": return obj("success", true, "laboratories", data.get("laboratories"));
            case "GET wound": return obj("success", true, "wounds", data.get("wounds"));
            case "GET config": return data.get("config");
            case "GET product": return obj("success", true, "products", data.get("products"));
            case "GET medical_device": return obj("success", true, "devices", data.get("medical_devices"));
            case "GET medical_device/#/share": return shareDevice(id, q.get("email"));
            case "GET article": return articles(q.get("limit"));
            // ads and call-me-back
            case "GET interstitial": return interstitial();
            case "GET mobile_banner": return banner();
            case "POST event/call_me": callMe.add(b); return obj("success", true);
            // patient records
            case "GET patient": return listPatients(q);
            case "POST patient": return savePatient(-1, b);
            case "PUT patient/#": return savePatient(id, b);
            case "GET patient_wound": return listWounds(q);
            case "POST patient_wound": return saveWound(-1, b);
            case "PUT patient_wound/#": return saveWound(id, b);
            case "POST wound_document": return saveDocument(-1, b);
            case "PUT wound_document/#": return saveDocument(id, b);
            case "GET wound_document/comments": return listComments(q);
            case "POST wound_document/comment": return addComment(b);
            case "GET patient_wound/#/shared_access": return listShares(id, q);
            case "POST patient_wound/#/share": return addShare(id, b);
            case "DELETE patient_wound/#/access": return removeShare(id, q);
            case "GET patient_wound/search_user": return searchUser(q);
            case "POST patient_wound/generate_summary": return summary(b);
            case "POST ordonnance/prepare": return ordonnance(b);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String name) {
        return (List<Map<String, Object>>) data.get(name);
    }

    private Map<String, Object> user(long id) {
        for (Map<String, Object> u : list("users")) if (num(u.get("id")) == id) return u;
        return null;
    }

    private Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> u : list("users")) if (str(u.get("email")).equalsIgnoreCase(email)) return u;
        return null;
    }

    private static Map<String, Object> brief(Map<String, Object> u) {
        return obj("id", u.get("id"), "name", u.get("name"), "first_name", u.get("first_name"), "email", u.get("email"),
                "activity", u.get("activity"), "profession", u.get("profession"));
    }

    /** The user the credentials (user_id, user_secret, auth_token) name, or null and refusal set. */
    private Map<String, Object> auth(Map<String, ?> m) {
        Map<String, Object> u = user(num(m.get("user_id")));
        String secret = u == null ? null : secrets.get(num(u.get("id")));
        if (secret == null || !secret.equals(str(m.get("user_secret")))) {
            refusal = obj("success", false, "errno", -5, "logged_in", false, "message", "Identifiants incorrects.");
            return null;
        }
        if (u.containsKey("validation_code") && !Objects.equals(authTokens.get(num(u.get("id"))), str(m.get("auth_token")))) {
            refusal = obj("success", false, "errno", -4, "logged_in", false,
                    "message", "Une nouvelle authentification est nécessaire.");
            return null;
        }
        return u;
    }

    private Object connect(Map<String, Object> b) {
        Map<String, Object> u = userByEmail(str(b.get("email")));
        if (u == null || !str(u.get("password")).equals(str(b.get("password"))))
            return obj("success", false, "message", "Identifiants incorrects.");
        long id = num(u.get("id"));
        String secret = UUID.randomUUID().toString().replace("-", "");
        secrets.put(id, secret);
        Map<String, Object> r = obj("success", true, "user_id", id, "user_secret", secret,
                "max_session_duration", data.get("max_session_duration"));
        String token = authTokens.get(id);
        if (u.containsKey("validation_code") && (token == null || !token.equals(str(b.get("auth_token"))))) {
            mails.add(obj("to", u.get("email"), "subject", "Code de validation",
                    "text", "Votre code de validation : " + u.get("validation_code")));
            r.put("logged_in", false);
            r.put("errno", -5);
            r.put("message", "Un code de validation vous a été envoyé par e-mail.");
        } else {
            r.put("logged_in", true);
        }
        return r;
    }

    private Object validate(Map<String, Object> b) {
        Map<String, Object> u = user(num(b.get("user_id")));
        if (u == null || !str(b.get("user_secret")).equals(secrets.get(num(u.get("id")))))
            return obj("success", false, "message", "Identifiants incorrects.");
        if (!Objects.equals(u.get("validation_code"), str(b.get("auth_password"))))
            return obj("success", false, "message", "Code de validation incorrect.");
        String token = UUID.randomUUID().toString().replace("-", "");
        authTokens.put(num(u.get("id")), token);
        return obj("success", true, "auth_token", obj("value", token));
    }

    private Object lostPass(String email) {
        Map<String, Object> u = userByEmail(str(email));
        if (u == null) return obj("success", false, "message", "Adresse e-mail inconnue.");
        mails.add(obj("to", u.get("email"), "subject", "Mot de passe oublié", "text", "Lien de réinitialisation du mot de passe"));
        return obj("success", true, "message", "Un e-mail de réinitialisation vous a été envoyé.");
    }

    private Object profile(Map<String, String> q) {
        Map<String, Object> u = auth(q);
        if (u == null) return refusal;
        Map<String, Object> p = new LinkedHashMap<>();
        for (String k : PROFILE) p.put(k, u.get(k));
        return obj("success", true, "user", p, "available_professions", data.get("available_professions"),
                "available_activities", data.get("available_activities"),
                "wound_document_constants", data.get("wound_document_constants"));
    }

    @SuppressWarnings("unchecked")
    private Object updateProfile(Map<String, Object> b) {
        Map<String, Object> u = auth(b);
        if (u == null) return refusal;
        Map<String, Object> sent = (Map<String, Object>) b.getOrDefault("user", new HashMap<>());
        for (String k : PROFILE) if (sent.containsKey(k)) u.put(k, str(sent.get(k)));
        return obj("success", true, "token", secrets.get(num(u.get("id"))), "message", "Profil mis à jour.");
    }

    // ---------------------------------------------------------------- catalogue, ads

    private Object articles(String limit) {
        List<Map<String, Object>> all = list("articles");
        int n = limit == null ? all.size() : Math.min(all.size(), (int) num(limit));
        return obj("success", true, "articles", all.subList(0, Math.max(n, 0)));
    }

    private Object shareDevice(long id, String email) {
        for (Map<String, Object> d : list("medical_devices"))
            if (num(d.get("id")) == id && str(email).contains("@")) {
                mails.add(obj("to", email, "subject", d.get("name"), "text", d.get("small_description")));
                return obj("success", true, "message", "Fiche envoyée.");
            }
        return obj("success", false, "message", "Envoi impossible.");
    }

    private Object cities(String search) {
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> c : list("cities"))
            if (search != null && !search.isEmpty() && str(c.get("postal_code")).startsWith(search)) found.add(c);
        return obj("success", true, "cities", found);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> ad() {
        return (Map<String, Object>) data.get("ad");
    }

    private Object interstitial() {
        Map<String, Object> a = ad();
        // An ad without a portrait image has no android part.
        return obj("interstitial", obj("activated", a.get("activated"), "android", a.get("portrait") == null ? null : obj(
                "portrait", obj("smartphone", a.get("portrait"), "tablet", a.get("portrait")),
                "landscape", obj("smartphone", a.get("landscape"), "tablet", a.get("landscape")),
                "duration", a.get("duration"), "links", obj("smartphone", a.get("link")))));
    }

    private Object banner() {
        Map<String, Object> a = ad();
        return obj("autorotate", a.get("autorotate"), "banner", obj("activated", a.get("activated"),
                "display_time", a.get("display_time"), "android", obj(
                        "formats", obj("320", a.get("banner_320"), "640", a.get("banner_640")),
                        "links", obj("smartphone", a.get("link"), "tablet", a.get("link")))));
    }

    // ---------------------------------------------------------------- patient records

    /** Patient records the data file starts with (optional); the ids given out later follow theirs. */
    private void seed(String name, String kind, Map<Long, Map<String, Object>> into) {
        if (data.containsKey(name)) for (Map<String, Object> r : list(name)) {
            into.put(num(r.get("id")), new LinkedHashMap<>(r));
            counters.put(kind, Math.max(counters.getOrDefault(kind, 0L), num(r.get("id"))));
        }
    }

    private long next(String kind) {
        long id = counters.getOrDefault(kind, 0L) + 1;
        counters.put(kind, id);
        return id;
    }

    private static String now() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.FRANCE).format(new Date());
    }

    private boolean sharedWith(Map<String, Object> w, long uid) {
        for (Map<String, Object> s : shares.values())
            if (num(s.get("patient_wound_id")) == num(w.get("id")) && num(s.get("user_id")) == uid) return true;
        return false;
    }

    private boolean owns(Map<String, Object> p, long uid) {
        return p != null && num(p.get("user_id")) == uid;
    }

    private boolean canSee(Map<String, Object> w, long uid) {
        return w != null && (owns(patients.get(num(w.get("patient_id"))), uid) || sharedWith(w, uid));
    }

    private boolean canSeePatient(Map<String, Object> p, long uid) {
        if (owns(p, uid)) return true;
        for (Map<String, Object> w : wounds.values())
            if (p != null && num(w.get("patient_id")) == num(p.get("id")) && sharedWith(w, uid)) return true;
        return false;
    }

    private static Map<String, Object> missing() {
        return obj("success", false, "message", "Dossier introuvable.");
    }

    private Object listPatients(Map<String, String> q) {
        Map<String, Object> u = auth(q);
        if (u == null) return refusal;
        long uid = num(u.get("id"));
        List<Object> own = new ArrayList<>(), shared = new ArrayList<>();
        for (Map<String, Object> p : patients.values()) {
            if (owns(p, uid)) own.add(p);
            else if (canSeePatient(p, uid)) shared.add(p);
        }
        // Without any shared patient the key is left out.
        Map<String, Object> r = obj("success", true, "patients", own);
        if (!shared.isEmpty()) r.put("shared_patients", shared);
        return r;
    }

    @SuppressWarnings("unchecked")
    private Object savePatient(long id, Map<String, Object> b) {
        Map<String, Object> u = auth(b);
        if (u == null) return refusal;
        long uid = num(u.get("id"));
        Map<String, Object> sent = (Map<String, Object>) b.getOrDefault("patient", new HashMap<>());
        Map<String, Object> p;
        if (id < 0) {
            id = next("patient");
            p = new LinkedHashMap<>();
            patients.put(id, p);
        } else {
            p = patients.get(id);
            if (!owns(p, uid)) return missing();
        }
        p.putAll(sent);
        p.put("id", id);
        p.put("user_id", uid);
        p.put("updated_at", now());
        return obj("success", true, "id", id, "message", "Patient enregistré.");
    }

    private Object listWounds(Map<String, String> q) {
        Map<String, Object> u = auth(q);
        if (u == null) return refusal;
        long uid = num(u.get("id"));
        Map<String, Object> p = patients.get(num(q.get("patient_id")));
        if (!canSeePatient(p, uid)) return missing();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> w : wounds.values()) {
            if (num(w.get("patient_id")) != num(p.get("id")) || !canSee(w, uid)) continue;
            Map<String, Object> ow = new LinkedHashMap<>(w);
            List<Object> docs = new ArrayList<>();
            for (Map<String, Object> d : documents.values())
                if (num(d.get("patient_wound_id")) == num(w.get("id"))) docs.add(documentOut(d));
            ow.put("wound_documents", docs);
            out.add(ow);
        }
        return obj("success", true, "patient_wounds", out);
    }

    private Map<String, Object> documentOut(Map<String, Object> d) {
        Map<String, Object> o = new LinkedHashMap<>(d);
        o.remove("author_id");
        Map<String, Object> author = user(num(d.get("author_id")));
        if (author != null) o.put("author", brief(author));
        // Without any action the key is left out.
        if (((List<?>) d.getOrDefault("wound_actions", new ArrayList<>())).isEmpty()) o.remove("wound_actions");
        Map<String, Object> pic = pictures.get(num(d.get("wound_picture_id")));
        if (pic != null) o.put("wound_picture", obj("id", pic.get("id"), "picture_url_medium", pic.get("picture_url"),
                "updated_at", pic.get("updated_at")));
        return o;
    }

    @SuppressWarnings("unchecked")
    private Object saveWound(long id, Map<String, Object> b) {
        Map<String, Object> u = auth(b);
        if (u == null) return refusal;
        long uid = num(u.get("id"));
        Map<String, Object> sent = (Map<String, Object>) b.getOrDefault("patient_wound", new HashMap<>());
        Map<String, Object> w;
        if (id < 0) {
            long pid = num(sent.containsKey("patient_id") ? sent.get("patient_id") : b.get("patient_id"));
            if (!canSeePatient(patients.get(pid), uid)) return missing();
            id = next("patient_wound");
            w = obj("id", id, "patient_id", pid, "is_archived", false);
            wounds.put(id, w);
        } else {
            w = wounds.get(id);
            if (!canSee(w, uid)) return missing();
        }
        sent.remove("patient_id");
        w.putAll(sent);
        w.put("id", id);
        w.put("updated_at", now());
        return obj("success", true, "id", id, "message", "Plaie enregistrée.");
    }

    @SuppressWarnings("unchecked")
    private Object saveDocument(long id, Map<String, Object> b) {
        Map<String, Object> u = auth(b);
        if (u == null) return refusal;
        long uid = num(u.get("id"));
        Map<String, Object> sent = (Map<String, Object>) b.getOrDefault("wound_document", new HashMap<>());
        Map<String, Object> d;
        if (id < 0) {
            long wid = num(sent.containsKey("patient_wound_id") ? sent.get("patient_wound_id") : b.get("patient_wound_id"));
            if (!canSee(wounds.get(wid), uid)) return missing();
            id = next("wound_document");
            d = obj("id", id, "patient_wound_id", wid, "author_id", uid, "created_at", now(), "wound_actions", new ArrayList<>());
            documents.put(id, d);
        } else {
            d = documents.get(id);
            if (d == null || !canSee(wounds.get(num(d.get("patient_wound_id"))), uid)) return missing();
        }
        sent.remove("patient_wound_id");
        sent.remove("author_id");
        d.putAll(sent);
        d.put("id", id);
        d.put("updated_at", now());
        return obj("success", true, "id", id, "message", "Soin enregistré.");
    }

    private Object uploadPicture(Map<String, String> q, byte[] raw, String contentType) {
        Map<String, Object> u = auth(q);
        if (u == null) return refusal;
        byte[] picture = part(raw, str(contentType), "picture");
        if (picture == null) return obj("success", false, "message", "Image manquante.");
        long id = next("wound_picture");
        String name = "photos/" + id + ".jpg";
        files.put(name, picture);
        pictures.put(id, obj("id", id, "picture_url", FILES + name, "size", picture.length, "updated_at", now()));
        return obj("success", true, "picture", obj("id", id, "picture_url", FILES + name));
    }

    /** The bytes of the multipart/form-data part with that name, or null. */
    private static byte[] part(byte[] body, String contentType, String name) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String p : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = p.indexOf("\r\n\r\n");
            if (h > 0 && p.substring(0, h).contains("name=\"" + name + "\"")) {
                String c = p.substring(h + 4);
                if (c.endsWith("\r\n")) c = c.substring(0, c.length() - 2);
                return c.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private Object listComments(Map<String, String> q) {
        Map<String, Object> u = auth(q);
        if (u == null) return refusal;
        long wid = num(q.get("wound_id"));
        if (!canSee(wounds.get(wid), num(u.get("id")))) return missing();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : comments.values())
            if (num(c.get("patient_wound_id")) == wid) out.add(obj("id", c.get("id"), "message", c.get("message"),
                    "created_at", c.get("created_at"), "user", brief(user(num(c.get("user_id"))))));
        return obj("success", true, "comments", out);
    }

    private Object addComment(Map<String, Object> b) {
        Map<String, Object> u = auth(b);
        if (u == null) return refusal;
        long wid = num(b.get("wound_id"));
        if (!canSee(wounds.get(wid), num(u.get("id")))) return missing();
        long id = next("comment");
        comments.put(id, obj("id", id, "patient_wound_id", wid, "user_id", u.get("id"), "message", str(b.get("message")),
                "created_at", now()));
        return obj("success", true, "message", "Commentaire envoyé.");
    }

    private Object listShares(long wid, Map<String, String> q) {
        Map<String, Object> u = auth(q);
        if (u == null) return refusal;
        Map<String, Object> w = wounds.get(wid);
        if (!canSee(w, num(u.get("id")))) return missing();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : shares.values())
            if (num(s.get("patient_wound_id")) == wid) out.add(obj("id", s.get("id"), "removal_request", s.get("removal_request"),
                    "shared_user", brief(user(num(s.get("user_id"))))));
        Map<String, Object> owner = user(num(patients.get(num(w.get("patient_id"))).get("user_id")));
        return obj("success", true, "shares", out, "owner", brief(owner));
    }

    private Object addShare(long wid, Map<String, Object> b) {
        Map<String, Object> u = auth(b);
        if (u == null) return refusal;
        Map<String, Object> w = wounds.get(wid);
        if (!canSee(w, num(u.get("id")))) return missing();
        Map<String, Object> receiver = user(num(b.get("receiver_id")));
        if (receiver == null) return obj("success", false, "message", "Praticien introuvable.");
        if (canSee(w, num(receiver.get("id")))) return obj("success", false, "message", "Ce praticien a déjà accès à ce dossier.");
        long id = next("share");
        shares.put(id, obj("id", id, "patient_wound_id", wid, "user_id", receiver.get("id"), "removal_request", false));
        return obj("success", true, "message", "Dossier partagé.");
    }

    private Object removeShare(long wid, Map<String, String> q) {
        Map<String, Object> u = auth(q);
        if (u == null) return refusal;
        Map<String, Object> s = shares.get(num(q.get("care_share_id")));
        if (s == null || num(s.get("patient_wound_id")) != wid || !canSee(wounds.get(wid), num(u.get("id")))) return missing();
        s.put("removal_request", true);
        return obj("success", true, "message", "Demande de retrait transmise à l'administrateur.");
    }

    private Object searchUser(Map<String, String> q) {
        Map<String, Object> u = auth(q);
        if (u == null) return refusal;
        Map<String, Object> found = userByEmail(str(q.get("search")));
        if (found == null || found == u) return obj("success", false, "message", "Aucun praticien trouvé.");
        List<Object> items = new ArrayList<>();
        items.add(brief(found));
        return obj("success", true, "items", items);
    }

    // ---------------------------------------------------------------- PDFs

    @SuppressWarnings("unchecked")
    private Object summary(Map<String, Object> b) {
        Map<String, Object> u = auth(b);
        if (u == null) return refusal;
        Map<String, Object> w = wounds.get(num(b.get("patient_wound_id")));
        if (!canSee(w, num(u.get("id")))) return missing();
        Map<String, Object> p = patients.get(num(w.get("patient_id")));
        List<String> lines = new ArrayList<>();
        lines.add("Synthèse de la plaie : " + str(w.get("name")));
        lines.add("Patient : " + str(p.get("first_name")) + " " + str(p.get("name")) + ", né(e) le " + str(p.get("birth")));
        lines.add("Localisation : " + str(w.get("location")) + " - depuis le " + str(w.get("date"))
                + " - fréquence des soins : " + str(w.get("care_frequency")));
        for (Map<String, Object> d : documents.values()) {
            if (num(d.get("patient_wound_id")) != num(w.get("id"))) continue;
            lines.add("");
            lines.add("Soin du " + str(d.get("date")) + " : " + str(d.get("width")) + " x " + str(d.get("length")) + " x "
                    + str(d.get("depth")) + " cm, " + str(d.get("wound_type")));
            StringBuilder acts = new StringBuilder();
            for (Object a : (List<Object>) d.getOrDefault("wound_actions", new ArrayList<>())) acts.append(acts.length() > 0 ? ", " : "").append(str(a));
            lines.add("Actes : " + acts);
            if (!str(d.get("comment")).isEmpty()) lines.add("Commentaire : " + str(d.get("comment")));
        }
        String name = "syntheses/synthese-" + w.get("id") + "-" + next("summary") + ".pdf";
        files.put(name, pdf(lines));
        return obj("success", true, "uri", FILES + name, "message", "Synthèse générée.");
    }

    @SuppressWarnings("unchecked")
    private Object ordonnance(Map<String, Object> b) {
        Map<String, Object> u = auth(b);
        if (u == null) return refusal;
        Map<String, Object> pr = (Map<String, Object>) b.getOrDefault("practician", new HashMap<>());
        Map<String, Object> pa = (Map<String, Object>) b.getOrDefault("patient", new HashMap<>());
        List<String> lines = new ArrayList<>();
        lines.add(str(pr.get("first_name")) + " " + str(pr.get("name")) + " - " + str(pr.get("profession")) + " (" + str(pr.get("activity")) + ")");
        lines.add(str(pr.get("address")) + ", " + str(pr.get("postalCode")) + " " + str(pr.get("city")) + " - Tél. " + str(pr.get("phone")));
        lines.add("ADELI " + str(pr.get("adeli")) + "  RPPS " + str(pr.get("rpps")) + "  FINESS " + str(pr.get("finess")));
        lines.add("");
        lines.add("Ordonnance du " + new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(new Date()));
        lines.add("Patient : " + str(pa.get("first_name")) + " " + str(pa.get("name")) + ", " + str(pa.get("age")) + " ans"
                + (num(pa.get("ald")) == 1 ? " - ALD" : ""));
        lines.add("");
        for (Object o : (List<Object>) b.getOrDefault("products", new ArrayList<>())) {
            Map<String, Object> product = (Map<String, Object>) o;
            String[] format = str(product.get("format")).split("\\|", 2);
            lines.add(str(product.get("name")) + " - " + format[0] + (format.length > 1 ? " (ACL " + format[1] + ")" : "") + " - quantité : " + str(product.get("quantity")));
        }
        lines.add("");
        lines.add("À renouveler " + str(b.get("renew_times")) + " fois.");
        if (!str(b.get("additional_content")).isEmpty()) lines.add(str(b.get("additional_content")));
        String name = "ordonnances/ordonnance-" + next("ordonnance") + ".pdf";
        files.put(name, pdf(lines));
        return obj("success", true, "uri", FILES + name, "message", "Ordonnance prête.");
    }

    /** A generated file, a tool's PDF (made from its record) or a file of the data dir. */
    private byte[] file(String name) throws IOException {
        if (files.containsKey(name)) return files.get(name);
        for (Map<String, Object> t : list("tools"))
            if (str(t.get("tool_url")).equals(FILES + name)) {
                List<String> lines = new ArrayList<>();
                lines.add(str(t.get("name")));
                lines.add("");
                lines.add(str(t.get("description")));
                return pdf(lines);
            }
        File f = new File(dataDir, name);
        if (name.contains("..") || !f.isFile()) return null;
        return Files.readAllBytes(f.toPath());
    }

    /** A plain PDF: the lines in Helvetica, wrapped at 90 characters, 50 lines a page. */
    static byte[] pdf(List<String> text) {
        List<String> lines = new ArrayList<>();
        for (String t : text) {
            do {
                int cut = Math.min(t.length(), 90);
                lines.add(t.substring(0, cut));
                t = t.substring(cut);
            } while (!t.isEmpty());
        }
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add(null); // the page tree, once the pages are known
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        StringBuilder kids = new StringBuilder();
        for (int from = 0; from < lines.size(); from += 50) {
            StringBuilder c = new StringBuilder("BT /F1 11 Tf 50 790 Td 15 TL\n");
            for (String l : lines.subList(from, Math.min(lines.size(), from + 50)))
                c.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
            c.append("ET");
            int len = c.toString().getBytes(StandardCharsets.ISO_8859_1).length;
            objects.add("<< /Length " + len + " >>\nstream\n" + c + "\nendstream");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (objects.size()) + " 0 R >>");
            kids.append(objects.size()).append(" 0 R ");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + (objects.size() - 3) / 2 + " >>");
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) out.append(String.format("%010d 00000 n \n", o));
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The text of a value; null and the text "null" are empty. */
    static String str(Object v) {
        if (v == null || "null".equals(v)) return "";
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return String.valueOf(v);
    }

    /** A value as a whole number, or -1. */
    static long num(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return Long.parseLong(str(v).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
