/*
 * Stand-in for the SDK's cloud REST API (the product's server, which can't be had here): a small working server on
 * 127.0.0.1 (okhttp's MockWebServer, whose Dispatcher hands each request to route()) serving the paths of the SDK's
 * Retrofit interfaces: LanmeZoApi, AgentApi, CaseReportApi, OcrApi, PropositionApi, UploaderApi and the agent
 * requests of UniversalService. Its state lives in memory, seeded from cloud-data.json (references and their parts,
 * agent accounts, conferences and their invitations, ACD partners, QoS API keys); every answer is computed from the
 * request and that state. start() points the SDK at it through the universal.api.url system property; main() runs
 * it on its own. Tests read what it keeps through stored(), and play the agent console through proposition().
 * The data file is read from this class's resource path (stubs/robolectric/stubs/cloud-data.json).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmezo.universal.internal.api.ApiGenerator;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class CloudServer extends Dispatcher implements Closeable {

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final MockWebServer server = new MockWebServer();
    private final JsonObject data;
    /** Session token to the agent account it was given to. */
    private final Map<String, JsonObject> sessions = new HashMap<>();
    /** What the server keeps, by kind (the path it came on) and id. */
    private final Map<String, Map<String, JsonObject>> store = new HashMap<>();
    private int lastId;

    /** The data file, which the engine stand-in reads too: its media cloud holds the conferences' meeting points. */
    static JsonObject readData() throws IOException {
        try (InputStreamReader in = new InputStreamReader(CloudServer.class.getResourceAsStream("cloud-data.json"), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    private CloudServer() throws IOException {
        data = readData();
        // A conference's case exists from the start: its attendees report on it.
        for (JsonElement conference : data.getAsJsonArray("conferences")) {
            final JsonObject report = new JsonObject();
            report.add("states", new JsonArray());
            keep("caseReports", str(conference.getAsJsonObject(), "case_id"), report);
            report.add("id", conference.getAsJsonObject().get("case_id"));
        }
    }

    /** Starts a server on a free port of 127.0.0.1 and points the SDK's base URL at it. */
    public static CloudServer start() throws IOException {
        final CloudServer cloud = new CloudServer();
        cloud.server.setDispatcher(cloud);
        cloud.server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty(ApiGenerator.BASE_URL_PROPERTY, cloud.url());
        return cloud;
    }

    public static void main(String[] args) throws Exception {
        final CloudServer cloud = start();
        System.out.println("Cloud REST API stand-in on " + cloud.url() + " (set -Duniversal.api.url=" + cloud.url() + ")");
        Thread.currentThread().join();
    }

    public String url() {
        return url("").toString();
    }

    private HttpUrl url(String path) {
        return new HttpUrl.Builder().scheme("http").host("127.0.0.1").port(server.getPort()).addPathSegments(path).build();
    }

    @Override
    public void close() throws IOException {
        System.clearProperty(ApiGenerator.BASE_URL_PROPERTY);
        server.shutdown();
    }

    /** What was kept of one kind: caseReports, mobileInvites, notifications, uploadPictures, serviceQualities, ... */
    public synchronized List<JsonObject> stored(String kind) {
        return new ArrayList<>(kinds(kind).values());
    }

    /** The push token the server holds for the agent with this login: where it sends that agent's pushes. */
    public synchronized String pushToken(String login) {
        return str(find("accounts", "login", login), "push");
    }

    /** The agent console proposes something to the guest of a reference; the guest answers on the id returned. */
    public synchronized String proposition(String hash) {
        final JsonObject proposition = new JsonObject();
        proposition.addProperty("reference", hash);
        proposition.addProperty("state", "pending");
        return keep("propositions", null, proposition);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            return route(request);
        } catch (RuntimeException e) {
            // A body that is not what the path takes.
            return status(400);
        }
    }

    private MockResponse route(RecordedRequest r) {
        final HttpUrl url = r.getRequestUrl();
        final String path = String.join("/", url.pathSegments()), call = r.getMethod() + " " + path;
        final List<String> p = url.pathSegments();
        final String id = p.get(p.size() - 1), auth = r.getHeader("Authorization");
        final JsonObject agent = agent(auth), reference = reference(auth);
        // Sign-in-free paths.
        if (call.equals("GET reference")) {
            final JsonObject found = find("references", "id", url.queryParameter("lanmezo"));
            return found == null ? status(404) : json(200, referenceJson(found));
        }
        if (call.equals("POST user/register")) return register(body(r).getAsJsonObject("register"));
        if (call.equals("POST user/signIn")) return signIn(form(r));
        if (call.startsWith("GET serviceQualities/")) {
            final JsonObject qos = kinds("serviceQualities").get(id);
            return qos == null ? status(404) : wrap(200, "serviceQuality", qos);
        }
        if (call.equals("POST serviceQualities")) {
            final String key = auth != null && auth.startsWith("ApiKey ") ? auth.substring(7) : null;
            if (!contains(data.getAsJsonArray("apiKeys"), key)) return status(401);
            final JsonObject qos = body(r).getAsJsonObject("serviceQuality");
            qos.addProperty("url", url() + "serviceQualities/" + keep("serviceQualities", null, qos));
            return wrap(201, "serviceQuality", qos);
        }
        if (call.equals("POST user/uploadPictures")) return upload(r);
        // The agent's paths, on the session token sign-in gave.
        if (path.startsWith("user/") || path.startsWith("caseReports")) {
            return agent == null ? status(401) : agentRoute(r, call, id, agent);
        }
        // The guest's and attendee's paths, on the reference of their link.
        return reference == null ? status(401) : guestRoute(r, call, id, reference);
    }

    private MockResponse agentRoute(RecordedRequest r, String call, String id, JsonObject agent) {
        final String login = str(agent, "login");
        switch (call) {
            case "POST user/session":
                agent.add("device", body(r).get("session"));
                return status(204);
            case "PUT user/token":
                agent.addProperty("push", str(body(r).getAsJsonObject("uappToken"), "token"));
                return status(204);
            case "GET user/usecases":
                return json(200, usecases(agent));
            case "POST user/mobileInvites": {
                final JsonObject invite = body(r).getAsJsonObject("mobileInvite");
                final String hash = hashOf(agent, invite.get("usecase").getAsInt());
                if (hash == null) return status(403);
                final HttpUrl.Builder link = url("call/" + hash).newBuilder()
                        .addQueryParameter("suffix", str(invite, "suffix")).addQueryParameter("uid", login)
                        .addQueryParameter("role", "guest");
                if (str(invite, "reference") != null) link.addQueryParameter("displayname", str(invite, "reference"));
                invite.addProperty("url", link.build().toString());
                invite.addProperty("login", login);
                keep("mobileInvites", str(invite, "suffix"), invite);
                return wrap(201, "mobileInvite", invite);
            }
            case "POST user/notifications": {
                final JsonObject notification = body(r).getAsJsonObject("notification");
                final String suffix = str(notification.getAsJsonObject("url_parameters"), "suffix");
                if (suffix != null && kinds("mobileInvites").get(suffix) == null) return status(404);
                return wrap(201, "notification", notify("notifications", notification, login));
            }
            case "POST user/recordings": {
                final JsonObject recording = body(r).getAsJsonObject("recording");
                recording.addProperty("login", login);
                keep("recordings", null, recording);
                return wrap(201, "recording", recording);
            }
            case "POST caseReports":
                return caseReport(body(r), hashOf(agent, body(r).getAsJsonObject("case-report").get("usecase").getAsInt()));
        }
        if (call.startsWith("DELETE user/mobileInvites/")) {
            final JsonObject invite = kinds("mobileInvites").get(id);
            if (invite == null || !login.equals(str(invite, "login"))) return status(404);
            kinds("mobileInvites").remove(id);
            return status(204);
        }
        if (call.startsWith("PUT user/recordings/")) return patch("recordings", id, body(r), "recording");
        if (call.startsWith("PATCH caseReports/")) return patch("caseReports", id, body(r), "case-report");
        return status(404);
    }

    private MockResponse guestRoute(RecordedRequest r, String call, String id, JsonObject reference) {
        final String hash = str(reference, "id");
        switch (call) {
            case "POST external/caseReports":
                return caseReport(body(r), hash);
            case "POST notifications/external":
                return wrap(201, "notification", notify("notifications", body(r).getAsJsonObject("notification"), hash));
            case "POST agentRequests":
                return agentRequest(body(r).getAsJsonObject("agent_request"));
            case "POST ocr": {
                final Map<String, byte[]> parts = parts(r);
                final JsonObject ocr = new JsonParser().parse(new String(parts.get("data"), StandardCharsets.UTF_8)).getAsJsonObject();
                final byte[] picture = parts.get(str(ocr.getAsJsonObject("attributes"), "picture"));
                if (picture == null || picture.length == 0) return status(400);
                ocr.addProperty("reference", hash);
                ocr.addProperty("bytes", picture.length);
                keep("ocr", null, ocr);
                return wrap(201, "ocr", ocr);
            }
        }
        if (call.startsWith("GET conferenceInvitations/")) return invitation(id);
        if (call.startsWith("PATCH external/caseReports/")) return patch("caseReports", id, body(r), "case-report");
        if (call.startsWith("PUT agentRequests/")) return patch("agentRequests", id, body(r), "agent_request");
        if (call.startsWith("PATCH propositions/")) return patch("propositions", id, body(r), "proposition");
        if (call.matches("POST propositions/[^/]+/signature")) {
            final String proposition = call.split("/")[1];
            final byte[] signature = parts(r).get("signature");
            if (kinds("propositions").get(proposition) == null) return status(404);
            if (signature == null || signature.length == 0) return status(400);
            kinds("propositions").get(proposition).addProperty("signature", signature.length);
            return status(204);
        }
        return status(404);
    }

    // region the answers

    /** The reference with the parts it names, each looked up by id as Reference.java does. */
    private JsonObject referenceJson(JsonObject reference) {
        final JsonObject out = new JsonObject();
        out.add("reference", reference);
        for (String[] part : new String[][]{{"providers", "provider"}, {"products", "product"}, {"locations", "location"},
                {"languages", "language"}, {"customizations", "customizations"}, {"usecases", "usecase"}}) {
            pick(out, part[0], reference.get(part[1]));
        }
        for (JsonElement usecase : out.getAsJsonArray("usecases")) {
            for (String[] part : new String[][]{{"guests", "guest"}, {"agents", "agent"}, {"conferences", "conference"},
                    {"savePictures", "save_picture"}, {"usecasePropositions", "proposition"}, {"guestConsents", "guest_consent"}}) {
                pick(out, part[0], usecase.getAsJsonObject().get(part[1]));
            }
        }
        pick(out, "bars", null);
        for (String users : new String[]{"guests", "agents", "conferences"}) {
            for (JsonElement user : out.getAsJsonArray(users)) pick(out, "bars", user.getAsJsonObject().get("bars"));
        }
        pick(out, "buttons", null);
        for (JsonElement bar : out.getAsJsonArray("bars")) pick(out, "buttons", bar.getAsJsonObject().get("buttons"));
        return out;
    }

    /** Adds to out's table the rows of the data's table whose id is ids, or one of them. */
    private void pick(JsonObject out, String table, JsonElement ids) {
        final JsonArray picked = out.has(table) ? out.getAsJsonArray(table) : new JsonArray();
        out.add(table, picked);
        final JsonArray wanted = ids == null || ids.isJsonNull() ? new JsonArray() : ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray();
        if (ids != null && ids.isJsonPrimitive()) wanted.add(ids);
        for (JsonElement row : data.getAsJsonArray(table)) {
            if (contains(wanted, str(row.getAsJsonObject(), "id")) && !picked.contains(row)) picked.add(row);
        }
    }

    private MockResponse register(JsonObject request) {
        final JsonObject account = find("accounts", "token", str(request, "token"));
        if (account == null) return status(404);
        if (!str(account, "pin").equals(str(request, "pin"))) return status(403);
        // Each registration gives the device a new password; the previous one stops signing in.
        account.addProperty("password", randomId());
        account.addProperty("push", str(request.getAsJsonObject("notification"), "token"));
        final JsonObject credentials = new JsonObject();
        credentials.addProperty("login", str(account, "login"));
        credentials.addProperty("password", str(account, "password"));
        return json(201, credentials);
    }

    private MockResponse signIn(Map<String, String> form) {
        final JsonObject account = find("accounts", "login", form.get("login"));
        if (account == null || !account.has("password") || !str(account, "password").equals(form.get("password"))) {
            return status(401);
        }
        final String token = randomId();
        sessions.put(token, account);
        final JsonObject provider = find("providers", "id", str(account, "provider"));
        final JsonObject session = new JsonObject();
        session.addProperty("user_id", str(account, "id"));
        session.addProperty("provider_id", str(account, "provider"));
        for (String key : new String[]{"agent_type", "login", "email", "displayname"}) session.addProperty(key, str(account, key));
        session.addProperty("token", token);
        session.addProperty("rtcc_token", randomId());
        session.addProperty("webapp_id", str(provider, "webapp_id"));
        return json(200, session);
    }

    /** The agent's usecases, each with the hash of its reference; the ACD ones are listed apart. */
    private JsonObject usecases(JsonObject agent) {
        final JsonArray usecases = new JsonArray(), acd = new JsonArray();
        for (JsonElement hash : agent.getAsJsonArray("references")) {
            final JsonObject reference = find("references", "id", hash.getAsString());
            final JsonObject usecase = find("usecases", "id", str(reference, "usecase")).deepCopy();
            usecase.add("hash", hash);
            if (usecase.get("call_distribution").getAsInt() == 0) {
                final JsonObject product = new JsonObject();
                product.add("name", usecase.get("name"));
                product.add("hash", hash);
                acd.add(product);
            } else {
                usecases.add(usecase);
            }
        }
        final JsonObject out = new JsonObject();
        out.add("usecases", usecases);
        out.add("mobileAcdProduct", acd);
        return out;
    }

    /** The hash of the agent's reference for the usecase, or null when the agent has no such usecase. */
    private String hashOf(JsonObject agent, int usecase) {
        for (JsonElement hash : agent.getAsJsonArray("references")) {
            if (find("references", "id", hash.getAsString()).get("usecase").getAsInt() == usecase) return hash.getAsString();
        }
        return null;
    }

    private JsonObject notify(String kind, JsonObject notification, String from) {
        for (JsonElement message : notification.getAsJsonArray("messages")) {
            final JsonObject m = message.getAsJsonObject();
            if (str(m, "to") == null || str(m, "to").isEmpty()) throw new IllegalArgumentException("no recipient");
            m.addProperty("id", ++lastId);
            m.addProperty("from", from);
            m.addProperty("status", "sent");
        }
        notification.addProperty("id", Integer.parseInt(keep(kind, null, notification)));
        return notification;
    }

    /** A new case report: its first state opens its history; a guest's says whether to ask the usecase's consent. */
    private MockResponse caseReport(JsonObject body, String hash) {
        final JsonObject report = body.getAsJsonObject("case-report");
        final JsonArray states = new JsonArray();
        states.add(report.get("state"));
        report.add("states", states);
        report.addProperty("hash", hash);
        final JsonObject reference = find("references", "id", hash);
        if (reference != null && report.has("guest")) {
            report.addProperty("display_consent", find("usecases", "id", str(reference, "usecase")).has("guest_consent"));
        }
        keep("caseReports", null, report);
        return wrap(201, "case-report", report);
    }

    private MockResponse invitation(String id) {
        final JsonObject invitation = find("conferenceInvitations", "id", id);
        if (invitation == null) return status(404);
        final JsonObject out = new JsonObject();
        out.add("conferenceInvitation", invitation);
        pick(out, "conferences", invitation.get("conference"));
        final JsonArray members = new JsonArray();
        for (JsonElement account : data.getAsJsonArray("accounts")) {
            final JsonObject member = new JsonObject();
            member.add("id", account.getAsJsonObject().get("id"));
            member.add("login", account.getAsJsonObject().get("login"));
            members.add(member);
        }
        out.add("members", members);
        return json(200, out);
    }

    /** Queues the guest at the partner the reference names; the wait grows with the requests ahead. */
    private MockResponse agentRequest(JsonObject request) {
        final JsonObject partner = find("partners", "name", str(request, "partner"));
        int ahead = 0;
        for (JsonObject other : kinds("agentRequests").values()) {
            if (str(request, "partner").equals(str(other, "partner")) && "waiting_time".equals(str(other, "status"))) ahead++;
        }
        if (partner == null) {
            request.addProperty("status", "service_unavailable");
        } else if (!partner.get("open").getAsBoolean()) {
            request.addProperty("status", "service_closed");
        } else if (partner.get("agents").getAsInt() == 0) {
            request.addProperty("status", "agent_unavailable");
        } else {
            request.addProperty("status", "waiting_time");
            request.addProperty("waiting_time", (ahead / partner.get("agents").getAsInt() + 1) * partner.get("handling_time").getAsInt());
        }
        keep("agentRequests", null, request);
        return wrap(201, "agent_request", request);
    }

    private MockResponse upload(RecordedRequest r) {
        // "Token x; login=y": the session's token and the login it was given to.
        final String auth = r.getHeader("X-Authorization");
        final JsonObject agent = agent(auth);
        if (agent == null || !auth.endsWith("; login=" + str(agent, "login"))) return status(401);
        final JsonObject picture = body(r).getAsJsonObject("uploadPicture");
        final byte[] content = Base64.getMimeDecoder().decode(str(picture, "content"));
        if (content.length == 0) return status(400);
        picture.remove("content");
        picture.addProperty("bytes", content.length);
        picture.addProperty("login", str(agent, "login"));
        keep("uploadPictures", null, picture);
        return wrap(201, "uploadPicture", picture);
    }

    /** Merges the body into what was kept; a case report's new state goes on its history. */
    private MockResponse patch(String kind, String id, JsonObject body, String key) {
        final JsonObject kept = kinds(kind).get(id);
        if (kept == null) return status(404);
        for (Map.Entry<String, JsonElement> field : body.getAsJsonObject(key).entrySet()) {
            kept.add(field.getKey(), field.getValue());
            if (field.getKey().equals("state") && kept.has("states")) kept.getAsJsonArray("states").add(field.getValue());
        }
        return wrap(200, key, kept);
    }

    // endregion

    // region helpers

    /** The agent account of a "Token x" or "Token x; login=y" header, null when no session has that token. */
    private JsonObject agent(String auth) {
        if (auth == null || !auth.startsWith("Token ")) return null;
        final int end = auth.indexOf(';');
        return sessions.get(auth.substring(6, end < 0 ? auth.length() : end));
    }

    /** The reference of a "Reference h" or "Bearer h" header, null when there is none. */
    private JsonObject reference(String auth) {
        if (auth == null || !auth.startsWith("Reference ") && !auth.startsWith("Bearer ")) return null;
        return find("references", "id", auth.substring(auth.indexOf(' ') + 1));
    }

    private JsonObject find(String table, String key, String value) {
        for (JsonElement row : data.getAsJsonArray(table)) {
            if (value != null && value.equals(str(row.getAsJsonObject(), key))) return row.getAsJsonObject();
        }
        return null;
    }

    private Map<String, JsonObject> kinds(String kind) {
        Map<String, JsonObject> kept = store.get(kind);
        if (kept == null) store.put(kind, kept = new LinkedHashMap<>());
        return kept;
    }

    /** Keeps the object with a new id, which it carries, under that id or under the key it is found by. */
    private String keep(String kind, String key, JsonObject object) {
        final String id = String.valueOf(++lastId);
        object.addProperty("id", id);
        kinds(kind).put(key != null ? key : id, object);
        return id;
    }

    private static String str(JsonObject object, String key) {
        final JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement element : array) if (element.getAsString().equals(value)) return true;
        return false;
    }

    private static JsonObject body(RecordedRequest r) {
        return new JsonParser().parse(r.getBody().clone().readUtf8()).getAsJsonObject();
    }

    private static Map<String, String> form(RecordedRequest r) {
        final Map<String, String> form = new HashMap<>();
        try {
            for (String pair : r.getBody().readUtf8().split("&")) {
                final int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return form;
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> parts(RecordedRequest r) {
        final String type = r.getHeader("Content-Type");
        final String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        final String body = new String(r.getBody().readByteArray(), StandardCharsets.ISO_8859_1);
        final Map<String, byte[]> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            final int content = part.indexOf("\r\n\r\n");
            final Matcher name = PART_NAME.matcher(part);
            if (content > 0 && name.find() && name.start() < content) {
                parts.put(name.group(1), part.substring(content + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static String randomId() {
        final StringBuilder id = new StringBuilder();
        final SecureRandom random = new SecureRandom();
        for (int i = 0; i < 32; i++) id.append(Character.forDigit(random.nextInt(16), 16));
        return id.toString();
    }

    private static MockResponse wrap(int code, String key, JsonObject object) {
        final JsonObject out = new JsonObject();
        out.add(key, object);
        return json(code, out);
    }

    private static MockResponse json(int code, JsonObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }

    // endregion
}
