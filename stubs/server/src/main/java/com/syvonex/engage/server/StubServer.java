package com.syvonex.engage.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's server, which cannot be had here: the CTP sync server (POST to host_name,
 * e.g. /webclient), its sign-in endpoints (&lt;root&gt;/login, &lt;root&gt;/pin-layout) and its
 * attachment host (PUT/GET /s3p/&lt;uuid&gt;). Listens on 127.0.0.1 only.
 * Arguments: port and data folder. Users, kiosk keys, metadata (folders and capabilities),
 * preferences, forms, lookups and permissions are plain files there; captured hazards and
 * documents, sessions and preference changes are kept in state.json, attachments in s3p/.
 */
public class StubServer {

    /** Store name, metadata module, reference prefix, fetch endpoint (capture: "fetch" → "capture"). */
    static final String[][] KINDS = {
            {"hazard", "1", "OBS", "hazard.sync.example/fetch"},
            {"incident", "2", "INC", "incident.sync.example/fetch/v2"},
            {"permit", "7", "PTW", "permit.sync.example/fetch/v2"}};
    static final String PERSON = "metadata.effective.ie/person/";
    static final String[] KIOSK_FIELDS = {"email", "name", "employee_id", "phone"};

    static Path dir;
    static JsonObject state;

    static class Refusal extends RuntimeException {
        Refusal(String message) { super(message); }
    }

    public static void main(String[] args) throws IOException {
        dir = Path.of(args.length > 1 ? args[1] : "data");
        state = Files.exists(dir.resolve("state.json")) ? read("state.json").getAsJsonObject() : new JsonObject();
        for (String k : List.of("tokens", "hazard", "incident", "permit", "refs", "prefs", "mbox"))
            if (!state.has(k)) state.add(k, new JsonObject());
        if (!state.has("seq")) state.addProperty("seq", 0);
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8080");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("Stub server on http://127.0.0.1:" + port + " (CTP /webclient, /login, /pin-layout, /s3p/<uuid>), data " + dir);
    }

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        byte[] body = x.getRequestBody().readAllBytes(), out = new byte[0];
        int code = 200;
        try {
            if (path.startsWith("/s3p/")) {
                Path file = dir.resolve("s3p").resolve(UUID.fromString(path.substring(5)).toString());
                String md5 = x.getRequestHeaders().getFirst("Content-MD5");
                if (session(x) == null) code = 401;
                else if (!x.getRequestMethod().equals("PUT")) {
                    if (Files.exists(file)) out = Files.readAllBytes(file); else code = 404;
                } else if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body))))
                    code = 400;
                else {
                    Files.createDirectories(file.getParent());
                    Files.write(file, body);
                }
            } else if (!x.getRequestMethod().equals("POST")) code = 405;
            else if (path.endsWith("/pin-layout")) out = bytes(pinLayout(parse(body)));
            else if (path.endsWith("/login")) {
                JsonObject reply = login(parse(body));
                if (reply == null) code = 401; else out = bytes(reply);
            } else if (session(x) == null) code = 401;
            else out = bytes(ctp(session(x).get("jid").getAsString(), JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray()));
            save();
        } catch (Exception e) {
            e.printStackTrace();
            code = 400;
        }
        System.out.println(x.getRequestMethod() + " " + path + " -> " + code);
        x.getResponseHeaders().set("Content-Type", path.startsWith("/s3p/") ? "application/octet-stream" : "application/json; charset=utf-8");
        x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    /** The session of the request's X-CTPToken, or of an "Authorization: Basic base64(jid:token)". */
    static JsonObject session(HttpExchange x) {
        String token = x.getRequestHeaders().getFirst("X-CTPToken"), auth = x.getRequestHeaders().getFirst("Authorization"), jid = null;
        if (token == null && auth != null && auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            jid = shortJid(pair.substring(0, Math.max(pair.lastIndexOf(':'), 0)));
            token = pair.substring(pair.lastIndexOf(':') + 1);
        }
        JsonObject session = token == null ? null : state.getAsJsonObject("tokens").getAsJsonObject(token);
        return session != null && (jid == null || jid.equals(session.get("jid").getAsString())) ? session : null;
    }

    // ---- sign-in

    static JsonObject login(JsonObject p) {
        JsonObject user = null, key = p.has("pin") ? kioskKey(str(p, "pin")) : null;
        for (JsonElement e : read("users.json").getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            if (p.has("user") && (str(p, "user").equalsIgnoreCase(str(u, "user")) || str(p, "user").equalsIgnoreCase(str(u, "email")))
                    && str(p, "password").equals(str(u, "password")))
                user = u;
            else if (key != null && !key.get("suspended").getAsBoolean() && kioskMatch(key, p, u))
                user = u;
        }
        if (user == null) return null;
        String token = UUID.randomUUID().toString(), jid = str(user, "jid"), resource = str(p, "resource");
        state.getAsJsonObject("tokens").add(token, object("jid", new JsonPrimitive(jid)));
        state.getAsJsonObject("mbox").addProperty(jid, seq(0));
        JsonObject r = object("success", new JsonPrimitive(true));
        r.addProperty("JID", jid + "/" + (resource.isEmpty() ? "mobile" : resource));
        r.addProperty("token", token);
        r.add("timeout", user.get("timeout"));
        return r;
    }

    /** Key bits 0 e-mail, 1 name, 2 employee ID, 3 phone: all must match with requireAll, else one. */
    static boolean kioskMatch(JsonObject key, JsonObject p, JsonObject user) {
        int asked = 0, hits = 0;
        for (int bit = 0; bit < KIOSK_FIELDS.length; bit++) {
            if ((key.get("identifier").getAsInt() & (1 << bit)) == 0) continue;
            asked++;
            String given = str(p, KIOSK_FIELDS[bit]);
            if (!given.isEmpty() && given.equalsIgnoreCase(str(user, KIOSK_FIELDS[bit]))) hits++;
        }
        return hits > 0 && (hits == asked || !key.get("requireAll").getAsBoolean());
    }

    static JsonObject pinLayout(JsonObject p) {
        JsonObject key = kioskKey(str(p, "pin")), r = object("success", new JsonPrimitive(key != null));
        if (key != null)
            for (String k : List.of("identifier", "requireAll", "suspended")) r.add(k, key.get(k));
        return r;
    }

    static JsonObject kioskKey(String pin) {
        for (JsonElement e : read("kiosk.json").getAsJsonArray())
            if (str(e.getAsJsonObject(), "key").equalsIgnoreCase(pin)) return e.getAsJsonObject();
        return null;
    }

    // ---- CTP

    /** Answers each header/payload pair under its own "to" and tid; a refusal becomes an error packet. */
    static JsonArray ctp(String me, JsonArray request) {
        JsonArray reply = new JsonArray();
        for (int i = 0; i + 1 < request.size(); i += 2) {
            JsonObject h = request.get(i).getAsJsonObject();
            String to = str(h, "to");
            JsonElement payload;
            boolean error = false;
            try {
                payload = endpoint(me, to, request.get(i + 1).isJsonObject() ? request.get(i + 1).getAsJsonObject() : new JsonObject());
            } catch (RuntimeException e) {
                error = true;
                payload = object("error", new JsonPrimitive(e instanceof Refusal ? e.getMessage() : "bad request: " + e));
            }
            System.out.println("  " + to + (error ? " -> " + payload : ""));
            reply.add(header(to, h.get("tid"), error));
            reply.add(payload);
        }
        return reply;
    }

    static JsonElement endpoint(String me, String to, JsonObject p) {
        if (to.equals(PERSON + "self")) return personV1(user("jid", me));
        if (to.startsWith(PERSON + "v2/")) return person(user("jid", shortJid(to.substring(PERSON.length() + 3))));
        if (to.startsWith(PERSON)) return personV1(user("uuid", to.substring(PERSON.length())));
        for (String[] kind : KINDS) {
            if (to.equals(kind[3])) return kind[0].equals("hazard") ? hazardFetch(me, p) : docFetch(me, kind, p);
            if (to.equals(kind[3].replace("fetch", "capture"))) return capture(me, kind, p);
        }
        switch (to) {
            case "metadata.effective.ie/getmetadata": return metadata(p);
            case "preferences.effective.ie/getprefs": return prefs(me);
            case "preferences.effective.ie/setprefs":
                state.getAsJsonObject("prefs").add(me, p);
                return new JsonObject();
            case "mbox.effective.ie/": case "mbox.engage.example/": return mailbox(me);
            case "forms.sync.example/fetch": return formsFetch(p);
            case "forms.sync.example/get/v2": return form(str(p, "id"));
            case "metadata.engage.example/subscribe": return pick(read("lookups.json").getAsJsonObject(), p.getAsJsonArray("md_set"));
            case "permissions.vendor.example/fetch/v3":
                JsonObject mine = read("permissions.json").getAsJsonObject().getAsJsonObject(me);
                return mine == null ? new JsonObject() : pick(mine, p.getAsJsonArray("modules"));
            case "users.effective.ie/search": return search(p);
        }
        throw new Refusal("unknown endpoint " + to);
    }

    static JsonObject user(String field, String value) {
        for (JsonElement e : read("users.json").getAsJsonArray())
            if (str(e.getAsJsonObject(), field).equalsIgnoreCase(value)) return e.getAsJsonObject();
        throw new Refusal("unknown person " + value);
    }

    static JsonObject personV1(JsonObject u) {
        JsonObject r = object("id", u.get("uuid"));
        r.add("e-mail", u.get("email"));
        r.add("name", u.get("name"));
        r.add("job", u.get("jobTitle"));
        return r;
    }

    static JsonObject person(JsonObject u) {
        JsonObject r = new JsonObject();
        for (String k : List.of("jid", "uuid", "name", "email", "jobTitle")) r.add(k, u.get(k));
        return r;
    }

    static JsonObject search(JsonObject p) {
        JsonArray matches = new JsonArray();
        for (JsonElement e : read("users.json").getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            if (like(u, "name", str(p, "Name")) && like(u, "department", str(p, "Department")) && like(u, "site", str(p, "Site")))
                matches.add(person(u));
        }
        return object("Matches", matches);
    }

    /** "ann*" matches any word of the field that starts with "ann", ignoring case; "" matches all. */
    static boolean like(JsonObject u, String field, String pattern) {
        return pattern.isEmpty() || str(u, field).matches("(?is)(.*\\s)?" + Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
    }

    /** Only the requested modules; "up to date" when the client already holds this revision. */
    static JsonObject metadata(JsonObject p) {
        JsonObject md = read("metadata.json").getAsJsonObject();
        long have = p.has("revision") ? p.get("revision").getAsLong() : 0;
        if (have > 0 && have == md.get("revision").getAsLong()) throw new Refusal("up to date");
        Set<Integer> wanted = new HashSet<>();
        for (JsonElement m : p.getAsJsonArray("modules")) wanted.add(m.getAsJsonObject().get("id").getAsInt());
        JsonArray modules = new JsonArray();
        for (JsonElement m : md.getAsJsonArray("modules"))
            if (wanted.contains(m.getAsJsonObject().get("id").getAsInt())) modules.add(m);
        md.add("lang", p.get("lang"));
        md.add("modules", modules);
        return md;
    }

    static boolean can(String module, String folder, boolean submit) {
        String[] caps = module.equals("1") ? new String[]{submit ? "Hazard Submit" : "Hazard Read", "Hazard Investigate"}
                : new String[]{submit ? "Submit" : "Read", "Edit"};
        for (JsonElement m : read("metadata.json").getAsJsonObject().getAsJsonArray("modules"))
            if (m.getAsJsonObject().get("id").getAsString().equals(module))
                for (JsonElement f : m.getAsJsonObject().getAsJsonArray("folders"))
                    if (str(f.getAsJsonObject(), "id").equalsIgnoreCase(folder))
                        for (String c : caps)
                            if (f.getAsJsonObject().getAsJsonArray("capabilities").contains(new JsonPrimitive(c))) return true;
        return false;
    }

    /** The file's preferences of the user, with the folders of its last setprefs, if any. */
    static JsonObject prefs(String me) {
        JsonObject file = read("prefs.json").getAsJsonObject().getAsJsonObject(me), set = state.getAsJsonObject("prefs").getAsJsonObject(me);
        JsonObject r = file == null ? new JsonObject() : file;
        if (set != null) {
            r.remove("preferred_folder");
            r.remove("fetch_folders");
            set.entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
        }
        return r;
    }

    // ---- hazards and documents

    static String folder(String[] kind, JsonObject item) {
        return kind[0].equals("hazard") ? str(item, "folder") : first(item, "_folder");
    }

    static long revision(String[] kind, JsonObject item) {
        return kind[0].equals("hazard") ? item.get("revision").getAsLong() : Long.parseLong(first(item, "_revision"));
    }

    /** Stores the item if its folder takes submissions and its revision is the stored one + 1. */
    static JsonElement capture(String me, String[] kind, JsonObject item) {
        boolean hazard = kind[0].equals("hazard");
        String id = hazard ? str(item, "id") : first(item, "_id");
        JsonObject stored = stored(kind, id);
        long have = stored == null ? 0 : revision(kind, stored), rev = revision(kind, item);
        if (!can(kind[1], folder(kind, item), true)) throw new Refusal("Access denied: no Submit capability in folder " + folder(kind, item));
        if (rev != have + 1) throw new Refusal("incompatible revisions: server has " + have + ", capture has " + rev);
        JsonElement reference = stored != null && stored.has("reference") ? stored.get("reference") : null;
        if (hazard) item.add("reference", reference != null ? reference : new JsonPrimitive(nextReference(kind)));
        else if (!item.has("reference")) item.add("reference", reference != null ? reference : array(nextReference(kind)));
        JsonObject record = object("seq", new JsonPrimitive(seq(1)));
        record.addProperty("by", me);
        record.add("body", item);
        state.getAsJsonObject(kind[0]).add(id, record);
        if (!hazard) return item;
        JsonObject r = object("id", new JsonPrimitive(id));
        r.add("revision", item.get("revision"));
        r.add("reference", item.get("reference"));
        return r;
    }

    static JsonObject stored(String[] kind, String id) {
        JsonObject record = state.getAsJsonObject(kind[0]).getAsJsonObject(id);
        return record == null ? null : record.getAsJsonObject("body");
    }

    static String nextReference(String[] kind) {
        JsonObject refs = state.getAsJsonObject("refs");
        int n = refs.has(kind[2]) ? refs.get(kind[2]).getAsInt() + 1 : 1;
        refs.addProperty(kind[2], n);
        return kind[2] + "-" + n;
    }

    /** Global change counter, raised by step. */
    static long seq(int step) {
        long n = state.get("seq").getAsLong() + step;
        state.addProperty("seq", n);
        return n;
    }

    /** "uuid:revision" entries of the client's copies. */
    static Map<String, Long> local(JsonArray entries) {
        Map<String, Long> local = new HashMap<>();
        for (JsonElement e : entries) {
            String s = e.getAsString();
            local.put(s.substring(0, s.lastIndexOf(':')), Long.parseLong(s.substring(s.lastIndexOf(':') + 1)));
        }
        return local;
    }

    /**
     * Readable hazards newer than the client's copy. Ones the client lacks are left out when deleted,
     * closed under "live_only", or outside the user's fetch folders.
     */
    static JsonArray hazardFetch(String me, JsonObject p) {
        Map<String, Long> local = local(p.getAsJsonArray("local"));
        JsonArray folders = prefs(me).getAsJsonArray("fetch_folders"), out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : state.getAsJsonObject("hazard").entrySet()) {
            JsonObject h = e.getValue().getAsJsonObject().getAsJsonObject("body");
            Long have = local.get(e.getKey());
            if (!can("1", str(h, "folder"), false) || have != null && h.get("revision").getAsLong() <= have) continue;
            boolean closed = h.has("events") && h.getAsJsonArray("events").asList().stream()
                    .anyMatch(ev -> str(ev.getAsJsonObject(), "type").equalsIgnoreCase("closed"));
            if (have == null && (h.has("deleted") && h.get("deleted").getAsBoolean() || closed && "live_only".equals(str(p, "filter"))
                    || folders != null && folders.size() > 0 && !folders.contains(h.get("folder")))) continue;
            out.add(h);
        }
        return out;
    }

    /**
     * Readable documents newer than the client's copy. Ones the client lacks are left out when
     * deleted, another user's draft, or not matching the filter.
     */
    static JsonArray docFetch(String me, String[] kind, JsonObject p) {
        Map<String, Long> local = local(p.getAsJsonArray("docs"));
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : state.getAsJsonObject(kind[0]).entrySet()) {
            JsonObject d = e.getValue().getAsJsonObject().getAsJsonObject("body");
            Long have = local.get(e.getKey());
            if (!can(kind[1], first(d, "_folder"), false) || have != null && revision(kind, d) <= have) continue;
            String status = first(d, "status");
            if (have == null && (status.equalsIgnoreCase("deleted") || status.equalsIgnoreCase("draft") && !first(d, "_owner").equals(me)
                    || p.get("filter").isJsonObject() && !matches(p.getAsJsonObject("filter"), d))) continue;
            out.add(d);
        }
        return out;
    }

    /** A FilterBuilder tree: BinOp 0 And, 1 Or, 2 a query "field [= $1]" or "field [!= $1]" ("~u" marks a uuid). */
    static boolean matches(JsonObject node, JsonObject doc) {
        int op = node.get("BinOp").getAsInt();
        if (op == 0) return matches(node.getAsJsonObject("Left"), doc) && matches(node.getAsJsonObject("Right"), doc);
        if (op == 1) return matches(node.getAsJsonObject("Left"), doc) || matches(node.getAsJsonObject("Right"), doc);
        Matcher m = Pattern.compile("(\\S+) \\[(!?=) \\$1]").matcher(str(node, "Query"));
        if (!m.matches()) throw new Refusal("unsupported query " + str(node, "Query"));
        String arg = node.getAsJsonArray("Args").get(0).getAsString().replaceFirst("^~u", "");
        return arg.equalsIgnoreCase(first(doc, m.group(1))) == m.group(2).equals("=");
    }

    /** Changes by other users since the user's last mailbox fetch (or sign-in), as nested fetch replies. */
    static JsonArray mailbox(String me) {
        JsonObject cursors = state.getAsJsonObject("mbox");
        long since = cursors.has(me) ? cursors.get(me).getAsLong() : 0;
        JsonArray out = new JsonArray();
        for (String[] kind : KINDS) {
            JsonArray items = new JsonArray();
            for (Map.Entry<String, JsonElement> e : state.getAsJsonObject(kind[0]).entrySet()) {
                JsonObject record = e.getValue().getAsJsonObject(), item = record.getAsJsonObject("body");
                if (record.get("seq").getAsLong() > since && !str(record, "by").equals(me) && can(kind[1], folder(kind, item), false))
                    items.add(item);
            }
            if (items.size() > 0) {
                out.add(header(kind[3], new JsonPrimitive(UUID.randomUUID().toString()), false));
                out.add(items);
            }
        }
        cursors.addProperty(me, seq(0));
        return out;
    }

    // ---- forms

    /** Current forms of the requested modules that the client does not hold ("<id>:0" entries). */
    static JsonArray formsFetch(JsonObject p) {
        Set<String> local = local(p.getAsJsonArray("local")).keySet();
        JsonArray out = new JsonArray();
        for (JsonElement e : read("forms/forms.json").getAsJsonArray()) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("current").getAsBoolean() && p.getAsJsonArray("modules").contains(f.get("module")) && !local.contains(str(f, "id")))
                out.add(form(str(f, "id")));
        }
        return out;
    }

    static JsonObject form(String id) {
        for (JsonElement e : read("forms/forms.json").getAsJsonArray()) {
            JsonObject f = e.getAsJsonObject();
            if (!str(f, "id").equalsIgnoreCase(id)) continue;
            JsonObject r = object("id", f.get("id"));
            try {
                r.addProperty("content", Base64.getEncoder().encodeToString(Files.readAllBytes(dir.resolve("forms").resolve(str(f, "file")))));
            } catch (IOException ex) {
                throw new Refusal("form file missing: " + str(f, "file"));
            }
            r.add("current", f.get("current"));
            return r;
        }
        throw new Refusal("unknown form " + id);
    }

    // ---- helpers

    static JsonObject pick(JsonObject from, JsonArray keys) {
        JsonObject r = new JsonObject();
        for (JsonElement k : keys) if (from.has(k.getAsString())) r.add(k.getAsString(), from.get(k.getAsString()));
        return r;
    }

    static JsonObject header(String to, JsonElement tid, boolean error) {
        JsonObject h = object("to", new JsonPrimitive(to));
        h.add("tid", tid);
        h.addProperty("error", error);
        return h;
    }

    static JsonObject object(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    static JsonArray array(String value) {
        JsonArray a = new JsonArray();
        a.add(value);
        return a;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    /** First element of a document value (every value is an array), "" when missing. */
    static String first(JsonObject doc, String key) {
        return doc.has(key) && doc.get(key).isJsonArray() && doc.getAsJsonArray(key).size() > 0 ? doc.getAsJsonArray(key).get(0).getAsString() : "";
    }

    static String shortJid(String jid) {
        return jid.contains("/") ? jid.substring(0, jid.indexOf('/')) : jid;
    }

    static JsonObject parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static byte[] bytes(JsonElement e) {
        return e.toString().getBytes(StandardCharsets.UTF_8);
    }

    static JsonElement read(String name) {
        try {
            return JsonParser.parseString(Files.readString(dir.resolve(name)));
        } catch (IOException e) {
            throw new Refusal("data file missing: " + name);
        }
    }

    static void save() throws IOException {
        Files.writeString(dir.resolve("state.json"), state.toString());
    }
}
