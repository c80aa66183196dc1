/*
 * STAND-IN, not the vendor's backend. The app's real backend (accounts, profiles, devices, rules,
 * requests, reports, licences) commands the children's devices and cannot be had here, so this
 * plain server lets the app's own code run against data seeded from stubs/backend/seed.json.
 *
 * Every call is served under both /remote/api/v2 and /remote/app/v1 (S/ and A/ below, either one).
 * Success is 200 with JSON; every error is 400 with a JSON body. Dates go out as
 * yyyy-MM-dd'T'HH:mm:ss+hh:mm in the server's time zone. Formats served:
 *  POST signin        {email,password,...} -> {auth_token,software_token,tracking_id,license:{type:"trial",end_date:<always past>}};
 *                     errors {code:100} unknown e-mail, {code:101} wrong password, {code:1502,param:"trial"} inactive, {code:1003} foreign X-Software-Token
 *  POST signup        -> {id:<tracking id>}; errors {error:{code:1001|111|101,extra}} (bad e-mail, e-mail taken, password too short)
 *  POST resend        {email,password} -> {} and the account becomes active; error {code:100}
 *  GET  sponsorship?tracking_id=T -> {url:"http://localhost:<port>/web/invite?code=T"}
 *  GET|PUT account, config -> {collect_stats?,notify_request,notify_new_app} booleans (GET account adds push_id, the
 *                     push_id of the last sign-in, if any); PUT -> {}
 *  POST nps           feedback body stored -> {}
 *  GET  licenses      [{id,role,activation_date,last_seen_date}];  GET licenses/info {used,total};  DELETE licenses/{id} -> {}
 *  GET  profiles      [{id,name,birth_date,gender,webfilter_mode,ios_store_rating,timezone,account_type,
 *                       dinnertime,tag,message,freetime,notifications,screentime}]  (dinnertime/freetime/message may be null)
 *  POST profiles -> the new profile (same shape, with id);  PUT profiles/{p} -> {};  DELETE profiles/{p}[?delete_licenses=true] -> {}
 *  POST|PUT profiles/{p}/dinnertime {duration,tag,message?} -> {remaining,dinnertime};  freetime {duration} -> {freetime}
 *  GET  profiles/{p}/devices [{id,name,type,os,license}];  PUT .../devices/{d} {name} -> {}
 *  GET  profiles/{p}/applications {android?,desktop?,ios?} as AppListLoader reads it; PUT .../applications/{id}, PUT .../applications {ids,properties} -> {}
 *  GET  profiles/{p}/applications/requests [{id,application,date,status,duration,messages:[{text,from,date}]}]; GET .../requests/{r} one object;
 *                     PUT .../requests/{r} {status,duration,message?} -> {}  (status pending|accepted|denied, from child|parent)
 *  GET  profiles/{p}/phone_numbers [{id,number,name,blocked}];  PUT .../phone_numbers/{id} {blocked}, PUT .../phone_numbers {ids,properties:{blocked}} -> {}
 *  GET  profiles/{p}/reports/applications[?from=T] [{id,name,os_family,category,icon,reports:[{date,duration}]}]
 *  GET  profiles/{p}/reports/phone_calls[?from=T] [{number,date,duration,incoming}];  .../reports/messages[?from=T] [{number,date,incoming}]
 *                     with from=T: entries in [T - 2 days, T); without: today and the six days before
 *  GET  profiles/{p}/reports/applications/stats {<app or category id>:{usage:[7],average:[7],reference}}  (index 0 = Sunday, seconds)
 *  POST profiles/{p}/reports/applications/stats {ids} -> [{id,usage:[7],average:[7],reference}]
 *  GET  /web/<name>?... a plain HTML page per webview_* URL; /web/close is the close URL (no page links to it)
 * Auth: "Authorization: Xov1 <token>" must hold an auth token issued by this server's signin; when it
 * is absent (or "Xov1 null") an issued X-Software-Token identifies the account; otherwise 400 {detail}.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for the vendor's backend (see the comment above); state lives in memory per instance. */
public final class BackendStub {

    private static final String[] PREFIXES = {"/remote/api/v2/", "/remote/app/v1/"};
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final DateTimeFormatter TS_NO_COLON = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final Pattern NOW = Pattern.compile("now(?:([+-])(P\\S+))?");
    private static final Pattern DAY = Pattern.compile("day-(\\d+)@(\\d\\d):(\\d\\d)");
    private static final String[] PROFILE_FIELDS = {"id", "name", "birth_date", "gender", "webfilter_mode",
            "ios_store_rating", "timezone", "account_type", "dinnertime", "tag", "message", "freetime"};
    private static final String[] EDITABLE = {"name", "birth_date", "gender", "webfilter_mode",
            "ios_store_rating", "timezone", "account_type"};

    private final ZoneId zone = ZoneId.systemDefault();
    private final JSONArray accounts;
    private final Map<String, JSONObject> authTokens = new HashMap<>();
    private final Map<String, JSONObject> softwareTokens = new HashMap<>();
    private final Map<JSONObject, String[]> issued = new IdentityHashMap<>();
    private final HttpServer server;
    private int nextId = 1;

    /** An answer of 400 with this JSON body. */
    private static final class Fail extends Exception {
        final JSONObject body;
        Fail(JSONObject body) { this.body = body; }
    }

    private BackendStub(int port, Path seed) throws IOException, JSONException {
        JSONObject state = new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        resolveDates(state);
        accounts = state.getJSONArray("accounts");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on localhost (port 0 picks a free port), seeded from the given file. */
    public static BackendStub start(int port, Path seed) throws IOException {
        try {
            BackendStub stub = new BackendStub(port, seed);
            stub.server.start();
            return stub;
        } catch (JSONException e) {
            throw new IOException("Bad seed " + seed + ": " + e.getMessage(), e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs on port 18080 (or args[0]) with stubs/backend/seed.json (or args[1]) until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/backend/seed.json");
        BackendStub stub = start(port, seed);
        System.out.println("Backend stand-in on http://localhost:" + stub.getPort() + " (seed " + seed + ")");
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        String out;
        try {
            Object result = route(ex);
            if (result instanceof String) {
                type = "text/html; charset=utf-8";
            }
            out = result.toString();
        } catch (Fail f) {
            status = 400;
            out = f.body.toString();
        } catch (JSONException | RuntimeException e) {
            status = 400;
            out = "{\"detail\":" + JSONObject.quote("Bad request: " + e.getMessage()) + "}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object route(HttpExchange ex) throws IOException, JSONException, Fail {
        String path = ex.getRequestURI().getPath(); // %XX decoded, '+' kept
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/web/")) {
            return page(path.substring(5), q);
        }
        String rest = null;
        for (String prefix : PREFIXES) {
            if (path.startsWith(prefix)) {
                rest = path.substring(prefix.length());
            }
        }
        if (rest == null) {
            throw fail("Not found.");
        }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        JSONObject in = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        String call = ex.getRequestMethod() + " " + rest;
        String[] s = rest.split("/");

        if (call.equals("POST signin")) return signin(ex, in);
        if (call.equals("POST signup")) return signup(in);
        if (call.equals("POST resend")) return resend(in);
        if (call.equals("GET sponsorship")) return sponsorship(q);

        JSONObject acc = authenticate(ex);
        if (at(call, "(GET|PUT) (account|config)")) {
            JSONObject settings = acc.getJSONObject(s[0].equals("account") ? "account_settings" : "config");
            // The account's settings also say which push id its last sign-in registered.
            if (call.startsWith("GET")) return new JSONObject(settings.toString()).putOpt("push_id", acc.opt("push_id"));
            for (String k : keys(in)) {
                if (in.get(k) instanceof Boolean) settings.put(k, in.getBoolean(k));
            }
            return new JSONObject();
        }
        if (call.equals("POST nps")) {
            array(acc, "feedback").put(in);
            return new JSONObject();
        }
        JSONObject licences = acc.getJSONObject("licenses");
        if (call.equals("GET licenses")) return licences.getJSONArray("items");
        if (call.equals("GET licenses/info")) {
            return new JSONObject().put("used", licences.getJSONArray("items").length())
                    .put("total", licences.getInt("total"));
        }
        if (at(call, "DELETE licenses/*")) return deleteLicence(acc, s[1]);
        if (call.equals("GET profiles")) {
            JSONArray list = new JSONArray();
            JSONArray profiles = acc.getJSONArray("profiles");
            for (int i = 0; i < profiles.length(); i++) list.put(profileOut(profiles.getJSONObject(i)));
            return list;
        }
        if (call.equals("POST profiles")) return createProfile(acc, in);
        if (!rest.startsWith("profiles/") || s.length < 2) throw fail("Not found.");

        JSONObject p = byId(acc.getJSONArray("profiles"), s[1]);
        if (p == null) throw fail("Unknown profile.");
        if (at(call, "PUT profiles/*")) {
            for (String k : EDITABLE) if (in.has(k)) p.put(k, in.get(k));
            return new JSONObject();
        }
        if (at(call, "DELETE profiles/*")) return deleteProfile(acc, p, "true".equals(q.get("delete_licenses")));
        if (at(call, "(POST|PUT) profiles/*/dinnertime")) {
            int minutes = in.getInt("duration");
            String end = ts(now().plusMinutes(minutes));
            p.put("dinnertime", end);
            if (minutes > 0) {
                p.put("tag", in.optInt("tag", 0));
                p.put("message", in.has("message") ? in.get("message") : JSONObject.NULL);
            }
            return new JSONObject().put("remaining", minutes * 60).put("dinnertime", end);
        }
        if (at(call, "(POST|PUT) profiles/*/freetime")) {
            String end = ts(now().plusMinutes(in.getInt("duration")));
            p.put("freetime", end);
            return new JSONObject().put("freetime", end);
        }
        if (at(call, "GET profiles/*/devices")) return p.getJSONArray("devices");
        if (at(call, "PUT profiles/*/devices/*")) {
            found(byId(p.getJSONArray("devices"), s[3]), "device").put("name", in.getString("name"));
            return new JSONObject();
        }
        if (at(call, "GET profiles/*/applications")) return p.getJSONObject("applications");
        if (at(call, "GET profiles/*/applications/requests")) return p.getJSONArray("requests");
        if (at(call, "GET profiles/*/applications/requests/*")) {
            return found(byId(p.getJSONArray("requests"), s[4]), "request");
        }
        if (at(call, "PUT profiles/*/applications/requests/*")) {
            JSONObject r = found(byId(p.getJSONArray("requests"), s[4]), "request");
            r.put("status", in.getString("status"));
            if (in.has("duration")) r.put("duration", in.getInt("duration"));
            if (in.optString("message", "").length() > 0) {
                array(r, "messages").put(new JSONObject().put("text", in.getString("message"))
                        .put("from", "parent").put("date", ts(now())));
            }
            return new JSONObject();
        }
        if (at(call, "PUT profiles/*/applications")) {
            JSONArray ids = in.getJSONArray("ids");
            for (int i = 0; i < ids.length(); i++) updateApp(p, ids.getString(i), in.getJSONObject("properties"));
            return new JSONObject();
        }
        if (at(call, "PUT profiles/*/applications/*")) {
            updateApp(p, s[3], in);
            return new JSONObject();
        }
        if (at(call, "GET profiles/*/phone_numbers")) return p.getJSONArray("phone_numbers");
        if (at(call, "PUT profiles/*/phone_numbers/*")) {
            blockNumber(p, s[3], in.optBoolean("blocked", true));
            return new JSONObject();
        }
        if (at(call, "PUT profiles/*/phone_numbers")) {
            JSONArray ids = in.getJSONArray("ids");
            boolean blocked = in.getJSONObject("properties").getBoolean("blocked");
            for (int i = 0; i < ids.length(); i++) blockNumber(p, ids.getString(i), blocked);
            return new JSONObject();
        }
        if (at(call, "GET profiles/*/reports/applications")) return appReports(p, q.get("from"));
        if (at(call, "GET profiles/*/reports/(phone_calls|messages)")) {
            return inWindow(p.getJSONArray(s[3]), q.get("from"));
        }
        if (at(call, "GET profiles/*/reports/applications/stats")) {
            JSONObject out = new JSONObject();
            for (String id : statIds(p)) out.put(id, stat(p, id));
            return out;
        }
        if (at(call, "POST profiles/*/reports/applications/stats")) {
            JSONArray out = new JSONArray();
            JSONArray ids = in.getJSONArray("ids");
            for (int i = 0; i < ids.length(); i++) out.put(stat(p, ids.getString(i)).put("id", ids.getString(i)));
            return out;
        }
        throw fail("Not found.");
    }

    private static boolean at(String call, String pattern) {
        return call.matches(pattern.replace("*", "[^/]+"));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Fail fail(String detail) throws JSONException {
        return new Fail(new JSONObject().put("detail", detail));
    }

    private static JSONObject found(JSONObject item, String what) throws JSONException, Fail {
        if (item == null) throw fail("Unknown " + what + ".");
        return item;
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts and tokens

    private JSONObject signin(HttpExchange ex, JSONObject in) throws JSONException, Fail {
        String software = ex.getRequestHeaders().getFirst("X-Software-Token");
        if (software != null && !software.isEmpty() && !softwareTokens.containsKey(software)) {
            throw new Fail(new JSONObject().put("code", 1003));
        }
        JSONObject acc = accountByEmail(in.optString("email", ""));
        if (acc == null) throw new Fail(new JSONObject().put("code", 100));
        if (!acc.getString("password").equals(in.optString("password", null))) {
            throw new Fail(new JSONObject().put("code", 101));
        }
        if (!"active".equals(acc.optString("state"))) {
            throw new Fail(new JSONObject().put("code", 1502).put("param", "trial"));
        }
        for (String k : new String[]{"locale", "product", "push_id", "device_id"}) {
            if (in.has(k)) acc.put(k, in.get(k));
        }
        String[] tokens = issued.get(acc);
        if (tokens == null) {
            tokens = new String[]{"tok-" + UUID.randomUUID(), "sw-" + UUID.randomUUID()};
            issued.put(acc, tokens);
            authTokens.put(tokens[0], acc);
            softwareTokens.put(tokens[1], acc);
        }
        // The licence check stays in force: the plan is always a trial that has already ended.
        JSONObject licence = new JSONObject().put("type", "trial").put("end_date", ts(now().minusDays(1)));
        return new JSONObject().put("auth_token", tokens[0]).put("software_token", tokens[1])
                .put("tracking_id", acc.getString("tracking_id")).put("license", licence);
    }

    private JSONObject signup(JSONObject in) throws JSONException, Fail {
        String email = in.optString("email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw signupError(1001, "email");
        if (accountByEmail(email) != null) throw signupError(111, "email");
        if (in.optString("password", "").length() < 6) {
            throw signupError(101, "The password must have at least 6 characters.");
        }
        JSONObject acc = new JSONObject(in.toString());
        acc.put("email", email);
        acc.put("state", "active".equals(in.optString("state")) ? "active" : "inactive");
        acc.put("tracking_id", "trk-" + newId());
        acc.put("account_settings", new JSONObject().put("collect_stats", true)
                .put("notify_request", true).put("notify_new_app", true));
        acc.put("config", new JSONObject().put("notify_request", true).put("notify_new_app", true));
        acc.put("licenses", new JSONObject().put("total", 5).put("items", new JSONArray()));
        acc.put("profiles", new JSONArray());
        accounts.put(acc);
        return new JSONObject().put("id", acc.getString("tracking_id"));
    }

    private static Fail signupError(int code, String extra) throws JSONException {
        return new Fail(new JSONObject().put("error", new JSONObject().put("code", code).put("extra", extra)));
    }

    /** Stands for the link of the activation mail: the account becomes active. */
    private JSONObject resend(JSONObject in) throws JSONException, Fail {
        JSONObject acc = accountByEmail(in.optString("email", ""));
        if (acc == null || !acc.getString("password").equals(in.optString("password", null))) {
            throw new Fail(new JSONObject().put("code", 100));
        }
        acc.put("state", "active");
        return new JSONObject();
    }

    private JSONObject sponsorship(Map<String, String> q) throws JSONException, Fail {
        String id = q.get("tracking_id");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("tracking_id").equals(id)) {
                return new JSONObject().put("url", "http://localhost:" + getPort() + "/web/invite?code=" + id);
            }
        }
        throw fail("Unknown tracking id.");
    }

    private JSONObject accountByEmail(String email) throws JSONException {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject acc = accounts.getJSONObject(i);
            if (acc.getString("email").equalsIgnoreCase(email.trim())) return acc;
        }
        return null;
    }

    private JSONObject authenticate(HttpExchange ex) throws JSONException, Fail {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Xov1 ") && !auth.equals("Xov1 null")) {
            JSONObject acc = authTokens.get(auth.substring(5));
            if (acc == null) throw fail("Invalid token.");
            return acc;
        }
        JSONObject acc = softwareTokens.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Software-Token")));
        if (acc == null) throw fail("Invalid token.");
        return acc;
    }

    // ---------------------------------------------------------------------------------------------
    // Profiles, devices, licences, apps, numbers

    private JSONObject profileOut(JSONObject p) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : PROFILE_FIELDS) if (p.has(k)) o.put(k, p.get(k));
        int pending = 0;
        JSONArray requests = p.getJSONArray("requests");
        for (int i = 0; i < requests.length(); i++) {
            if ("pending".equals(requests.getJSONObject(i).optString("status"))) pending++;
        }
        long today = 0;
        Instant midnight = now().truncatedTo(ChronoUnit.DAYS).toInstant();
        JSONArray usage = p.getJSONArray("usage");
        for (int i = 0; i < usage.length(); i++) {
            JSONObject u = usage.getJSONObject(i);
            if (!instant(u.getString("date")).isBefore(midnight)) today += u.getLong("duration");
        }
        return o.put("notifications", pending).put("screentime", today);
    }

    private JSONObject createProfile(JSONObject acc, JSONObject in) throws JSONException {
        JSONObject p = new JSONObject();
        String id;
        do {
            id = "p-" + newId();
        } while (byId(acc.getJSONArray("profiles"), id) != null);
        p.put("id", id).put("account_type", "normal").put("webfilter_mode", "disabled").put("timezone", zone.getId());
        for (String k : EDITABLE) if (in.has(k)) p.put(k, in.get(k));
        p.put("dinnertime", JSONObject.NULL).put("tag", 0).put("message", JSONObject.NULL).put("freetime", JSONObject.NULL);
        for (String k : new String[]{"devices", "usage", "phone_numbers", "phone_calls", "messages", "requests"}) {
            p.put(k, new JSONArray());
        }
        p.put("applications", new JSONObject()).put("stats", new JSONObject());
        acc.getJSONArray("profiles").put(p);
        return profileOut(p);
    }

    private JSONObject deleteProfile(JSONObject acc, JSONObject p, boolean withLicences) throws JSONException {
        remove(acc.getJSONArray("profiles"), p);
        if (withLicences) {
            JSONArray devices = p.getJSONArray("devices");
            JSONArray items = acc.getJSONObject("licenses").getJSONArray("items");
            for (int i = 0; i < devices.length(); i++) remove(items, byId(items, devices.getJSONObject(i).optString("license")));
        }
        return new JSONObject();
    }

    /** Removes the licence, the device using it and a shared (device) profile left with that device. */
    private JSONObject deleteLicence(JSONObject acc, String key) throws JSONException, Fail {
        JSONArray items = acc.getJSONObject("licenses").getJSONArray("items");
        remove(items, found(byId(items, key), "licence"));
        JSONArray profiles = acc.getJSONArray("profiles");
        for (int i = profiles.length() - 1; i >= 0; i--) {
            JSONObject p = profiles.getJSONObject(i);
            JSONArray devices = p.getJSONArray("devices");
            for (int j = devices.length() - 1; j >= 0; j--) {
                if (key.equals(devices.getJSONObject(j).optString("license"))) {
                    devices.remove(j);
                    if ("shared".equals(p.optString("account_type"))) profiles.remove(i);
                }
            }
        }
        return new JSONObject();
    }

    private void updateApp(JSONObject p, String id, JSONObject properties) throws JSONException, Fail {
        JSONObject app = found(findEntity(p.getJSONObject("applications"), id), "application");
        for (String k : keys(properties)) app.put(k, properties.get(k));
        app.put("modification_date", ts(now()));
    }

    private void blockNumber(JSONObject p, String id, boolean blocked) throws JSONException {
        JSONArray numbers = p.getJSONArray("phone_numbers");
        JSONObject n = byId(numbers, id);
        if (n == null) {
            n = new JSONObject().put("id", id).put("number", id).put("name", "");
            numbers.put(n);
        }
        n.put("blocked", blocked);
    }

    // ---------------------------------------------------------------------------------------------
    // Reports and statistics

    /** Entries dated in [from - 2 days, from) with from, else in today and the six days before. */
    private JSONArray inWindow(JSONArray entries, String from) throws JSONException {
        Instant start;
        Instant end = now().toInstant();
        if (from != null) {
            OffsetDateTime t = offsetTime(from.replace(' ', '+'));
            start = t.minusDays(2).toInstant();
            if (t.toInstant().isBefore(end)) end = t.toInstant();
        } else {
            start = now().truncatedTo(ChronoUnit.DAYS).minusDays(6).toInstant();
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            Instant at = instant(e.getString("date"));
            if (!at.isBefore(start) && at.isBefore(end)) out.put(e);
        }
        return out;
    }

    private JSONArray appReports(JSONObject p, String from) throws JSONException {
        JSONArray sessions = inWindow(p.getJSONArray("usage"), from);
        Map<String, JSONArray> byApp = new LinkedHashMap<>();
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject u = sessions.getJSONObject(i);
            byApp.computeIfAbsent(u.getString("app"), k -> new JSONArray())
                    .put(new JSONObject().put("date", u.getString("date")).put("duration", u.getInt("duration")));
        }
        JSONArray out = new JSONArray();
        JSONObject apps = p.getJSONObject("applications");
        for (Map.Entry<String, JSONArray> e : byApp.entrySet()) {
            JSONObject item = appInfo(apps, e.getKey());
            out.put(item.put("id", e.getKey()).put("reports", e.getValue()));
        }
        return out;
    }

    /** name, os_family, category (name) and icon of an app, from the profile's application tree. */
    private static JSONObject appInfo(JSONObject apps, String id) throws JSONException {
        for (String platform : new String[]{"android", "desktop", "ios"}) {
            JSONObject group = apps.optJSONObject(platform);
            if (group == null) continue;
            String os = platform.equals("desktop") ? "windows" : platform;
            JSONArray categories = group.optJSONArray("categories");
            for (int i = 0; categories != null && i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                JSONObject app = byId(category.optJSONArray("apps"), id);
                if (app != null) return info(app, os, category.getString("name"));
            }
            JSONObject app = byId(group.optJSONArray("uncategorized"), id);
            if (app != null) return info(app, os, "Other");
            app = byId(group.optJSONArray("apps"), id);
            if (app != null) return info(app, os, "All");
        }
        return new JSONObject().put("name", id).put("os_family", "android").put("category", "").put("icon", JSONObject.NULL);
    }

    private static JSONObject info(JSONObject app, String os, String category) throws JSONException {
        return new JSONObject().put("name", app.getString("name")).put("os_family", os).put("category", category)
                .put("icon", app.isNull("icon") ? JSONObject.NULL : app.get("icon"));
    }

    /** Every app and category id of the profile's application tree, plus those with seeded stats. */
    private static List<String> statIds(JSONObject p) throws JSONException {
        List<JSONObject> entities = new ArrayList<>();
        collect(p.getJSONObject("applications"), entities);
        List<String> ids = new ArrayList<>();
        for (JSONObject e : entities) ids.add(e.getString("id"));
        for (String k : keys(p.getJSONObject("stats"))) if (!ids.contains(k)) ids.add(k);
        return ids;
    }

    /**
     * usage: seconds per weekday (0 = Sunday) over the seven days before today; average and
     * reference from the seed's stats. A category sums its apps; its reference is the seed's for
     * the category itself, else "none".
     */
    private JSONObject stat(JSONObject p, String id) throws JSONException {
        JSONObject entity = findEntity(p.getJSONObject("applications"), id);
        JSONArray members = entity == null ? null : entity.optJSONArray("apps");
        List<String> ids = new ArrayList<>();
        if (members == null) ids.add(id);
        for (int i = 0; members != null && i < members.length(); i++) ids.add(members.getJSONObject(i).getString("id"));
        long[] usage = new long[7];
        long[] average = new long[7];
        String reference = "none";
        Instant midnight = now().truncatedTo(ChronoUnit.DAYS).toInstant();
        Instant weekAgo = now().truncatedTo(ChronoUnit.DAYS).minusDays(7).toInstant();
        JSONArray sessions = p.getJSONArray("usage");
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject u = sessions.getJSONObject(i);
            Instant at = instant(u.getString("date"));
            if (ids.contains(u.getString("app")) && !at.isBefore(weekAgo) && at.isBefore(midnight)) {
                usage[weekday(at)] += u.getLong("duration");
            }
        }
        for (String member : ids) {
            JSONObject seeded = p.getJSONObject("stats").optJSONObject(member);
            if (seeded == null) continue;
            JSONArray avg = seeded.getJSONArray("average");
            for (int d = 0; d < 7; d++) average[d] += avg.getLong(d);
            if (members == null) reference = seeded.optString("reference", "none");
        }
        JSONObject own = p.getJSONObject("stats").optJSONObject(id);
        if (members != null && own != null) reference = own.optString("reference", "none");
        return new JSONObject().put("usage", longs(usage)).put("average", longs(average)).put("reference", reference);
    }

    private int weekday(Instant at) {
        DayOfWeek day = at.atZone(zone).getDayOfWeek();
        return day.getValue() % 7;
    }

    private static JSONArray longs(long[] values) {
        JSONArray a = new JSONArray();
        for (long v : values) a.put(v);
        return a;
    }

    // ---------------------------------------------------------------------------------------------
    // Web pages

    private static String page(String name, Map<String, String> q) {
        String title = name.isEmpty() ? "Page" : Character.toUpperCase(name.charAt(0)) + name.substring(1).replace('_', ' ');
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(html(title)).append("</title></head>\n<body>\n<h1>").append(html(title)).append("</h1>\n")
                .append("<p>Plain page of the backend stand-in (stubs/backend), in place of the vendor's web page.</p>\n");
        if (name.equals("subscribe")) {
            // The offer is shown, but nothing here leads to the close URL: no purchase can complete.
            html.append("<p>Premium plan: every feature for all the family's devices.</p>\n")
                    .append("<p>Purchases are not available on this stand-in.</p>\n");
        }
        if (!q.isEmpty()) {
            html.append("<dl>\n");
            for (Map.Entry<String, String> e : q.entrySet()) {
                html.append("<dt>").append(html(e.getKey())).append("</dt><dd>").append(html(e.getValue())).append("</dd>\n");
            }
            html.append("</dl>\n");
        }
        return html.append("</body></html>\n").toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------------------------------------
    // JSON and date helpers

    private static JSONObject byId(JSONArray items, String id) throws JSONException {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id", null))) return item;
        }
        return null;
    }

    private static void remove(JSONArray items, JSONObject item) {
        for (int i = items.length() - 1; i >= 0; i--) {
            if (items.opt(i) == item) items.remove(i);
        }
    }

    private static JSONArray array(JSONObject o, String key) throws JSONException {
        if (!o.has(key)) o.put(key, new JSONArray());
        return o.getJSONArray(key);
    }

    private static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        o.keys().forEachRemaining(keys::add);
        return keys;
    }

    /** Every object with an "id" in a JSON tree (apps, categories, service entries). */
    private static void collect(Object node, List<JSONObject> out) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            if (o.has("id")) out.add(o);
            for (String k : keys(o)) collect(o.get(k), out);
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) collect(a.get(i), out);
        }
    }

    private static JSONObject findEntity(JSONObject tree, String id) throws JSONException {
        List<JSONObject> entities = new ArrayList<>();
        collect(tree, entities);
        for (JSONObject e : entities) if (id.equals(e.optString("id"))) return e;
        return null;
    }

    private synchronized int newId() {
        return nextId++;
    }

    private ZonedDateTime now() {
        return ZonedDateTime.now(zone);
    }

    private String ts(ZonedDateTime time) {
        return TS.format(time.truncatedTo(ChronoUnit.SECONDS));
    }

    private static OffsetDateTime offsetTime(String s) {
        try {
            return OffsetDateTime.parse(s);
        } catch (DateTimeParseException e) {
            return OffsetDateTime.parse(s, TS_NO_COLON);
        }
    }

    private static Instant instant(String s) {
        return offsetTime(s).toInstant();
    }

    /** Replaces every relative date of the seed ("now±<duration>", "day-N@HH:MM") by a timestamp. */
    private void resolveDates(Object node) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (String k : keys(o)) {
                Object v = o.get(k);
                if (v instanceof String) o.put(k, resolve((String) v));
                else resolveDates(v);
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                Object v = a.get(i);
                if (v instanceof String) a.put(i, resolve((String) v));
                else resolveDates(v);
            }
        }
    }

    private String resolve(String value) {
        Matcher m = NOW.matcher(value);
        if (m.matches()) {
            ZonedDateTime t = now();
            if (m.group(1) != null) {
                Duration d = Duration.parse(m.group(2));
                t = m.group(1).equals("+") ? t.plus(d) : t.minus(d);
            }
            return ts(t);
        }
        m = DAY.matcher(value);
        if (m.matches()) {
            return ts(now().truncatedTo(ChronoUnit.DAYS).minusDays(Integer.parseInt(m.group(1)))
                    .withHour(Integer.parseInt(m.group(2))).withMinute(Integer.parseInt(m.group(3))));
        }
        return value;
    }
}
