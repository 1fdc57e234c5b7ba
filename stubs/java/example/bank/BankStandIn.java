/*
 * Stand-in for the bank's back end on www.bank.example, which can't be had here. A small HTTPS server
 * (JDK com.sun.net.httpserver) on port 443 of the address in system property bank.address (default
 * 127.0.0.1), with its own certificate (stubs/bank/bank.p12, made with keytool; bank.example.crt is its
 * certificate, pinned by the app's BuildConfig), and in-memory state seeded from stubs/bank/seed.json
 * (users with their cards), keyed by the session cookie DKBSESSID. Start: BankStandIn.start()
 * (idempotent; it also makes this JVM trust the certificate); reset() starts it afresh from the seed;
 * login(login, pin) is the web login (a session id; with a bound SCA device the session waits for the
 * device's confirmation); tanFor(login, challenge) is the user's TAN generator, pushTan(orderReference) the
 * pushTAN app's TAN for a waiting order. Prints one line per request
 * it answers (method, path, status).
 * Pages (a request without a session gets one, not yet logged in, with DKBSESSID and SERVERID cookies):
 * GET /DkbTransactionBanking/login.xhtml (form id="login"; ?j_username=&j_password= logs the session the
 * request carries in as login() does, a logged-in one anew with new cookies, and answers 302 to the financial
 * status page, a wrong PIN or empty field the form with an error text), GET .../financialstatus/FinancialComposite/FinancialStatus.xhtml (logged in:
 * the holder and a link to the statement), GET /DkbTransactionBanking/documents/statement.pdf (logged in:
 * the user's statement, a PDF attachment; otherwise 302 to the login page), GET /abnahme.html (basic auth
 * abnahme/standin, else 401 with a Basic challenge), GET /DkbTransactionBanking/infobar/UserLoginInfo.xhtml
 * (session check, text/plain), GET /logout.html (ends the session), any other GET a plain page.
 * REST under /dkb-api (JSON envelope {"entity":..,"status":"SUCCESS"|"ERROR"}; 4xx/5xx carry
 * {"status":"ERROR","entity":{code,message,type}}; 401 without a valid session):
 *   GET|PUT /visactc/rules                      cards with their controls / replace cardBlocked + controls
 *   POST /previewpermissions/retrievestate      {name} -> entity boolean
 *   POST /msggw/devices/{instId}                register a push device (PushDeviceInformation)
 *   GET|POST|DELETE /notification/channels/push/{bank}/device/{id}|updatedevice|deletedevice, POST .../send
 *   GET /sessionService/sessioninformation      entity {userId, sessionId, serverId, remainingSessionDurationMs}
 *   GET|PUT /banking/tan/signmethod, POST /banking/tan/signmethod/toggle, GET /banking/tan/aliases
 *   POST /banking/tan/challenges {alias}        a challenge; PUT {signature, orderReference} answers it:
 *                                               a wrong TAN gives status ERROR with entity.errors (3 tries);
 *                                               a right one lets the session do one protected action
 *   POST /sca/devicebindings (after a TAN), GET /sca/pendingauths/{instId} and PUT /sca/pendingauths/{authId}
 *                                               (no session needed: the signature by the bound key counts),
 *   POST /sca/transactions {alias}, POST /sca/login {confirmation{tan, transactionId}, deviceBinding?}
 *   GET /paymenttokenservice/cards, GET .../cards/{ephemeralId}/tokens, POST .../cards/{ephemeralId}/opc
 *   ?walletId&deviceId (after a TAN), GET .../tokens/{tokenReferenceID}/owner, PUT .../tokens/{id}/activate
 *   (after a TAN)
 */
package example.bank;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class BankStandIn {
    private static final String PASSWORD = "standin";
    // the server, kept JVM-wide: a start from another class loader (Robolectric sandbox) takes it over
    private static final String SERVER_KEY = "example.bank.BankStandIn.server";
    private static final long SESSION_MS = 5 * 60 * 1000;
    private static final Set<String> CONTROLS = Set.of("TCT_ATM_WITHDRAW", "TCT_BRICK_AND_MORTAR", "TCT_CONTACTLESS", "TCT_E_COMMERCE", "TCT_CROSS_BORDER");
    private static final Set<String> METHODS = Set.of("900", "910", "911", "913", "921");
    private static final String LOGIN = "/DkbTransactionBanking/login.xhtml", STATEMENT = "/DkbTransactionBanking/documents/statement.pdf",
            FINANCIAL_STATUS = "/DkbTransactionBanking/content/banking/financialstatus/FinancialComposite/FinancialStatus.xhtml";
    private static final String BASIC_AUTH = "abnahme:standin"; // the user and password of /abnahme.html
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static BankStandIn instance;
    private static volatile int answered; // requests answered so far

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, JsonObject> bindings = new HashMap<>();   // installation id -> binding
    private final Map<String, Auth> auths = new LinkedHashMap<>();      // pending login authorisations

    private static final class Session {
        final String id = hex(16), serverId = "bank1";
        JsonObject user; // null until the login
        final Map<String, Challenge> challenges = new HashMap<>();
        boolean active, tanSigned;
        long expires = System.currentTimeMillis() + SESSION_MS;
    }

    private static final class Challenge {
        final String challenge = digits(8), signMethod;
        int tries;
        Challenge(String signMethod) { this.signMethod = signMethod; }
    }

    private static final class Auth {
        final String id = hex(8), instId, otp = hex(12);
        final Session session;
        String state = "PENDING";
        Auth(String instId, Session session) { this.instId = instId; this.session = session; }
    }

    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private BankStandIn(JsonObject seed) {
        for (JsonElement u : seed.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            user.add("devices", new JsonObject());
            for (JsonElement c : user.getAsJsonArray("cards")) {
                JsonObject card = c.getAsJsonObject();
                card.addProperty("cardBlocked", false);
                card.addProperty("notificationsEnabled", false);
                card.addProperty("virgin", false);
                card.addProperty("tagesgeld", false);
                JsonArray controls = new JsonArray();
                for (String type : new String[]{"TCT_BRICK_AND_MORTAR", "TCT_CONTACTLESS", "TCT_E_COMMERCE", "TCT_CROSS_BORDER", "TCT_ATM_WITHDRAW"}) {
                    JsonObject control = new JsonObject();
                    control.addProperty("type", type);
                    control.addProperty("enabled", true);
                    control.addProperty("declineAll", false);
                    control.addProperty("alertOnDecline", false);
                    control.addProperty("alertThreshold", 0.0);
                    control.add("declineCountries", new JsonArray());
                    controls.add(control);
                }
                card.add("transactionControls", controls);
            }
            users.put(user.get("login").getAsString(), user);
        }
    }

    /** Starts the stand-in bank once (later calls do nothing) and makes this JVM trust its certificate. */
    public static synchronized void start() {
        if (instance == null) reset();
    }

    /** Starts the stand-in bank if needed and sets its state back to the seed (no sessions, no bindings). */
    public static synchronized void reset() {
        try {
            File dir = new File(System.getProperty("bank.dir", "stubs/bank"));
            File store = new File(dir, "bank.p12");
            System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            BankStandIn bank = new BankStandIn(JsonParser.parseString(Files.readString(new File(dir, "seed.json").toPath())).getAsJsonObject());
            synchronized (System.getProperties()) {
                HttpsServer server = (HttpsServer) System.getProperties().get(SERVER_KEY);
                if (server == null) {
                    KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    try (InputStream in = new FileInputStream(store)) {
                        keyStore.load(in, PASSWORD.toCharArray());
                    }
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(keyStore, PASSWORD.toCharArray());
                    SSLContext ssl = SSLContext.getInstance("TLS");
                    ssl.init(kmf.getKeyManagers(), null, null);
                    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("bank.address", "127.0.0.1")), 443), 0);
                    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                    Thread starter = new Thread(server::start); // its dispatcher thread inherits daemon
                    starter.setDaemon(true);
                    starter.start();
                    starter.join();
                    System.getProperties().put(SERVER_KEY, server);
                } else {
                    server.removeContext("/");
                }
                server.createContext("/", bank::handle);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext trusting = SSLContext.getInstance("TLS");
            trusting.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(trusting);
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting.getSocketFactory());
            instance = bank;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in bank not started", e);
        }
    }

    /** The web login: a new session for the user; with a bound device it waits for the SCA confirmation. */
    public static String login(String login, String pin) {
        synchronized (instance) {
            Session session = new Session();
            if (!instance.logIn(session, login, pin)) throw new IllegalArgumentException("login failed");
            return session.id;
        }
    }

    /** Logs the session in as the user if the PIN is right; with a bound device it waits for the SCA confirmation. */
    private boolean logIn(Session session, String login, String pin) {
        JsonObject user = login == null ? null : users.get(login);
        if (user == null || !user.get("pin").getAsString().equals(pin)) return false;
        session.user = user;
        sessions.put(session.id, session);
        session.active = true;
        for (Map.Entry<String, JsonObject> binding : bindings.entrySet()) {
            if (binding.getValue().get("login").getAsString().equals(login)) {
                Auth auth = new Auth(binding.getKey(), session);
                auths.put(auth.id, auth);
                session.active = false;
            }
        }
        return true;
    }

    /** The user's TAN generator: the 6-digit TAN that answers a challenge (or SCA transaction id). */
    public static String tanFor(String login, String challenge) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(instance.users.get(login).get("tanSecret").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] h = mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8));
            int n = ((h[0] & 0x7f) << 24) | ((h[1] & 0xff) << 16) | ((h[2] & 0xff) << 8) | (h[3] & 0xff);
            return String.format("%06d", n % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The pushTAN app: the TAN its user's generator gives for the waiting order (null if none waits). */
    public static String pushTan(String orderReference) {
        synchronized (instance) {
            for (Session s : instance.sessions.values()) {
                Challenge c = s.challenges.get(orderReference);
                if (c != null) return tanFor(s.user.get("login").getAsString(), c.challenge);
            }
            return null;
        }
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        int code = 200;
        String type = "application/json", body, path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        byte[] data = null; // a binary answer
        try {
            String query = x.getRequestURI().getRawQuery();
            String in = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Session session = session(x.getRequestHeaders().getFirst("Cookie"), query == null || !query.contains("ignore.request=true"));
            boolean known = session != null; // a login logs in the session the browser carries
            if (!known && !path.startsWith("/dkb-api/")) session = newSession(x); // as a bank does on a first visit
            if (path.startsWith("/dkb-api/")) {
                body = GSON.toJson(api(method, path.substring(8), query(query), in.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(in), session));
            } else if (path.equals("/DkbTransactionBanking/infobar/UserLoginInfo.xhtml") && method.equals("GET")) {
                type = "text/plain"; // the session check reads the text, not JSON
                boolean valid = session != null && session.active;
                body = "[{\"remainingSessionDurationMs\":\"" + (valid ? session.expires - System.currentTimeMillis() : 0)
                        + "\",\"publicSession\":\"" + !valid + "\"}]";
            } else if (path.equals(LOGIN) && method.equals("GET")) {
                type = "text/html";
                Map<String, String> form = query(query);
                boolean tried = known && (form.containsKey("j_username") || form.containsKey("j_password"));
                if (tried && session.user != null) { // a login starts from a session not yet logged in
                    sessions.remove(session.id);
                    session = newSession(x);
                }
                if (tried && logIn(session, form.get("j_username"), form.get("j_password"))) {
                    code = 302;
                    x.getResponseHeaders().set("Location", "https://www.bank.example" + FINANCIAL_STATUS + "?$event=init");
                    body = "";
                } else {
                    body = "<html><body><h1>Anmeldung</h1>" + (tried ? "<p class=\"error\">Die Anmeldung ist fehlgeschlagen. Bitte pr\u00fcfen Sie Anmeldename und PIN.</p>" : "")
                            + "<form id=\"login\" method=\"get\" action=\"" + LOGIN + "\"><input name=\"j_username\"><input type=\"password\" name=\"j_password\">"
                            + "<button type=\"submit\">Anmelden</button></form></body></html>";
                }
            } else if (path.equals(FINANCIAL_STATUS) && method.equals("GET") && session != null && session.active) {
                type = "text/html";
                body = "<html><body><h1>Finanzstatus</h1><p>" + session.user.getAsJsonArray("cards").get(0).getAsJsonObject().get("holderName").getAsString()
                        + "</p><p><a href=\"" + STATEMENT + "\">Kontoauszug (PDF)</a></p></body></html>";
            } else if (path.equals(STATEMENT) && method.equals("GET")) {
                if (session == null || !session.active) {
                    code = 302;
                    x.getResponseHeaders().set("Location", "https://www.bank.example" + LOGIN);
                    body = "";
                } else {
                    type = "application/pdf";
                    body = "";
                    data = statement(session.user);
                    x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"statement.pdf\"");
                }
            } else if (path.equals("/abnahme.html") && method.equals("GET")) {
                type = "text/html";
                if (!("Basic " + Base64.getEncoder().encodeToString(BASIC_AUTH.getBytes(StandardCharsets.UTF_8))).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                    code = 401;
                    x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Abnahme\"");
                }
                body = "<html><body><h1>" + (code == 401 ? "Anmeldung erforderlich" : "Abnahme") + "</h1><p>" + path + "</p></body></html>";
            } else if (method.equals("GET")) {
                type = "text/html";
                if (path.equals("/logout.html") && session != null) sessions.remove(session.id);
                body = "<html><body><h1>Stand-in bank</h1><p>" + path + "</p></body></html>";
            } else {
                throw new Fail(404, "no page " + path);
            }
        } catch (Fail f) {
            code = f.code;
            body = error(code, f.getMessage());
        } catch (RuntimeException e) {
            // a body that is no JSON or lacks what the call needs is the client's fault
            code = e instanceof com.google.gson.JsonParseException || e instanceof IllegalStateException
                    || e instanceof NullPointerException || e instanceof UnsupportedOperationException ? 400 : 500;
            body = error(code, String.valueOf(e));
        }
        byte[] bytes = data != null ? data : body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + (data != null ? "" : "; charset=UTF-8"));
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
        System.out.println("bank: " + method + " " + path + " " + code);
        answered++;
    }

    /** How many requests the bank has answered (a host waiting for the app sees the bank still at work). */
    public static int answered() {
        return answered;
    }

    private static String error(int code, String message) {
        JsonObject entity = new JsonObject();
        entity.addProperty("code", code);
        entity.addProperty("message", message);
        entity.addProperty("type", "ERROR");
        JsonObject error = new JsonObject();
        error.add("entity", entity);
        error.addProperty("status", "ERROR");
        return GSON.toJson(error);
    }

    /** A session not yet logged in, with its DKBSESSID and SERVERID cookies set on the answer. */
    private Session newSession(HttpExchange x) {
        Session session = new Session();
        sessions.put(session.id, session);
        x.getResponseHeaders().add("Set-Cookie", "DKBSESSID=" + session.id + "; Path=/; Secure; HttpOnly");
        x.getResponseHeaders().add("Set-Cookie", "SERVERID=" + session.serverId + "; Path=/; Secure");
        return session;
    }

    private Session session(String cookie, boolean activity) {
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            part = part.trim();
            if (!part.startsWith("DKBSESSID=")) continue;
            Session session = sessions.get(part.substring(10));
            if (session == null) return null;
            if (session.expires < System.currentTimeMillis()) {
                sessions.remove(session.id);
                return null;
            }
            if (activity) session.expires = System.currentTimeMillis() + SESSION_MS;
            return session;
        }
        return null;
    }

    private static Map<String, String> query(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private JsonElement api(String method, String path, Map<String, String> query, JsonElement body, Session s) {
        String[] seg = path.substring(1).split("/");
        String call = method + " " + path;
        // the bound key authenticates these; a login waiting for its confirmation has no session yet
        if (seg.length == 3 && path.startsWith("/sca/pendingauths/")) {
            return method.equals("GET") ? pendingAuths(seg[2]) : confirmAuth(seg[2], body.getAsJsonObject());
        }
        if (s == null || s.user == null) throw new Fail(401, "no valid session");
        if (call.equals("POST /sca/transactions")) return startTransaction(s, body.getAsJsonObject());
        if (call.equals("POST /sca/login")) return scaLogin(s, body.getAsJsonObject());
        if (!s.active) throw new Fail(401, "login not confirmed");
        JsonObject user = s.user;
        switch (call) {
            case "GET /visactc/rules": {
                JsonObject cards = new JsonObject();
                cards.add("cards", rulesCards(user));
                return ok(cards);
            }
            case "PUT /visactc/rules": return putRules(user, body.getAsJsonObject().getAsJsonArray("cards"));
            case "POST /previewpermissions/retrievestate": {
                JsonElement permission = user.getAsJsonObject("previewPermissions").get(body.getAsJsonObject().get("name").getAsString());
                return ok(new JsonPrimitive(permission != null && permission.getAsBoolean()));
            }
            case "GET /sessionService/sessioninformation": {
                JsonObject info = new JsonObject();
                info.add("userId", user.get("userId"));
                info.addProperty("sessionId", s.id);
                info.addProperty("serverId", s.serverId);
                info.addProperty("remainingSessionDurationMs", s.expires - System.currentTimeMillis());
                return ok(info);
            }
            case "GET /banking/tan/signmethod": return ok(user.get("signMethod"));
            case "GET /banking/tan/aliases": return ok(user.get("tanAliases"));
            case "POST /banking/tan/signmethod/toggle": {
                String current = user.get("signMethod").getAsString();
                if (!current.startsWith("91") || current.equals("921")) return status("ERROR", new JsonPrimitive("Kein chipTAN-Verfahren"));
                if (current.equals("911")) user.addProperty("signMethod", "910");
                return ok(user.get("signMethod"));
            }
            case "PUT /banking/tan/signmethod": {
                String current = user.get("signMethod").getAsString(), next = string(body, "newSignatureMethod");
                if (!Set.of("910", "911", "913").contains(current) || !Set.of("910", "913").contains(next)) {
                    throw new Fail(400, "chipTAN method " + next + " not possible from " + current);
                }
                user.addProperty("signMethod", next);
                return ok(new JsonPrimitive(next));
            }
            case "POST /banking/tan/challenges": return retrieveTan(s, optString(body, "alias"));
            case "PUT /banking/tan/challenges": return submitTan(s, body.getAsJsonObject());
            case "POST /sca/devicebindings": {
                useTan(s);
                bind(user, body.getAsJsonObject());
                return ok(body.getAsJsonObject().get("instId"));
            }
            case "GET /paymenttokenservice/cards": {
                JsonArray tokenCards = new JsonArray();
                for (JsonElement c : user.getAsJsonArray("cards")) {
                    JsonObject card = c.getAsJsonObject(), tokenCard = new JsonObject();
                    tokenCard.add("tokenDetails", card.get("tokens"));
                    tokenCard.add("displayName", card.get("cardName"));
                    tokenCard.add("maskedCardNumber", card.get("maskedCardNumber"));
                    tokenCard.add("holderName", card.get("holderName"));
                    tokenCard.addProperty("expriryDate", card.get("validTillDate").getAsString() + "T00:00:00");
                    tokenCard.add("ephemeralId", card.get("ephemeralId"));
                    tokenCard.add("cardArt", card.get("cardArt"));
                    tokenCards.add(tokenCard);
                }
                return ok(tokenCards);
            }
            default:
        }
        JsonObject devices = user.getAsJsonObject("devices");
        if (seg.length == 3 && call.startsWith("POST /msggw/devices/")) {
            string(body, "deviceId");
            devices.add(seg[2], body);
            return status("SUCCESS", null);
        }
        if (seg.length >= 5 && path.startsWith("/notification/channels/push/")) {
            String op = method + " " + seg[4];
            if (op.equals("GET device") && seg.length == 6) return ok(device(devices, seg[5]).getValue());
            Map.Entry<String, JsonElement> device = device(devices, string(body, "deviceId"));
            if (op.equals("POST updatedevice")) devices.add(device.getKey(), body);
            else if (op.equals("DELETE deletedevice")) devices.remove(device.getKey());
            else if (op.equals("POST send")) {
                JsonObject stored = device.getValue().getAsJsonObject();
                if (!stored.has("inbox")) stored.add("inbox", new JsonArray());
                stored.getAsJsonArray("inbox").add(body);
            } else throw new Fail(404, "no such service " + call);
            return status("SUCCESS", null);
        }
        if (seg.length == 4 && path.startsWith("/paymenttokenservice/cards/")) {
            JsonObject card = null;
            for (JsonElement c : user.getAsJsonArray("cards")) {
                if (c.getAsJsonObject().get("ephemeralId").getAsString().equals(seg[2])) card = c.getAsJsonObject();
            }
            if (card == null) throw new Fail(404, "no card " + seg[2]);
            if (call.endsWith("/tokens") && method.equals("GET")) return card.get("tokens");
            if (call.endsWith("/opc") && method.equals("POST")) return opc(s, card, query);
        }
        if (seg.length == 4 && path.startsWith("/paymenttokenservice/tokens/")) {
            JsonObject token = null;
            for (JsonElement c : user.getAsJsonArray("cards")) {
                for (JsonElement t : c.getAsJsonObject().getAsJsonArray("tokens")) {
                    if (t.getAsJsonObject().get("tokenReferenceID").getAsString().equals(seg[2])) token = t.getAsJsonObject();
                }
            }
            if (call.endsWith("/owner") && method.equals("GET")) return new JsonPrimitive(token != null);
            if (call.endsWith("/activate") && method.equals("PUT")) {
                useTan(s);
                if (token == null) throw new Fail(404, "no token " + seg[2]);
                String now = LocalDateTime.now().withNano(0).toString();
                token.addProperty("tokenState", "ACTIVE");
                token.addProperty("activationDate", now);
                token.addProperty("lastTokenStatusUpdatedTime", now);
                return status("SUCCESS", null);
            }
        }
        throw new Fail(404, "no such service " + call);
    }

    private static JsonObject status(String status, JsonElement entity) {
        JsonObject answer = new JsonObject();
        if (entity != null) answer.add("entity", entity);
        answer.addProperty("status", status);
        return answer;
    }

    private static JsonObject ok(JsonElement entity) {
        return status("SUCCESS", entity);
    }

    private static String string(JsonElement body, String name) {
        String value = optString(body, name);
        if (value == null) throw new Fail(400, name + " missing");
        return value;
    }

    private static String optString(JsonElement body, String name) {
        JsonElement value = body.isJsonObject() ? body.getAsJsonObject().get(name) : null;
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map.Entry<String, JsonElement> device(JsonObject devices, String deviceId) {
        for (Map.Entry<String, JsonElement> device : devices.entrySet()) {
            if (device.getValue().getAsJsonObject().get("deviceId").getAsString().equals(deviceId)) return device;
        }
        throw new Fail(404, "no device " + deviceId);
    }

    private static JsonArray rulesCards(JsonObject user) {
        JsonArray cards = new JsonArray();
        for (JsonElement c : user.getAsJsonArray("cards")) {
            JsonObject card = c.getAsJsonObject().deepCopy();
            card.remove("tokens");
            card.remove("holderName");
            cards.add(card);
        }
        return cards;
    }

    private JsonObject putRules(JsonObject user, JsonArray cards) {
        Map<Long, JsonObject> known = new HashMap<>();
        for (JsonElement c : user.getAsJsonArray("cards")) known.put(c.getAsJsonObject().get("id").getAsLong(), c.getAsJsonObject());
        for (JsonElement c : cards) {
            JsonObject in = c.getAsJsonObject(), card = known.get(in.get("id").getAsLong());
            if (card == null || !card.get("maskedCardNumber").equals(in.get("maskedCardNumber"))) throw new Fail(400, "unknown card " + in.get("id"));
            for (JsonElement control : in.getAsJsonArray("transactionControls")) {
                if (!CONTROLS.contains(control.getAsJsonObject().get("type").getAsString())) throw new Fail(400, "unknown control " + control);
            }
        }
        for (JsonElement c : cards) {
            JsonObject in = c.getAsJsonObject(), card = known.get(in.get("id").getAsLong());
            card.addProperty("cardBlocked", in.has("cardBlocked") && in.get("cardBlocked").getAsBoolean());
            card.add("transactionControls", in.getAsJsonArray("transactionControls"));
        }
        return status("SUCCESS", null);
    }

    // ---- TAN

    private JsonObject retrieveTan(Session s, String alias) {
        JsonArray aliases = s.user.getAsJsonArray("tanAliases");
        String method = alias == null ? s.user.get("signMethod").getAsString() : METHODS.contains(alias) ? alias : null;
        if (method == null && aliases.contains(new JsonPrimitive(alias))) method = "921";
        if (method == null) throw new Fail(400, "unknown TAN alias " + alias);
        Challenge c = new Challenge(method);
        String orderReference = hex(8);
        s.challenges.put(orderReference, c);
        JsonObject tan = new JsonObject();
        tan.addProperty("challenge", c.challenge);
        tan.addProperty("signMethod", method);
        tan.addProperty("orderReference", orderReference);
        tan.addProperty("text", method.equals("921")
                ? "Bitte geben Sie den Auftrag " + orderReference + " in Ihrer pushTAN-App auf <b>" + (alias != null && !METHODS.contains(alias) ? alias : aliases.size() > 0 ? aliases.get(0).getAsString() : "Ihrem Gerät") + "</b> frei."
                : method.equals("913") ? "CHLGUC" + challengeImage(c.challenge) + "CHLGTEXT04Scannen Sie die Grafik mit Ihrem TAN-Generator (Start-Code " + c.challenge + ").|TANMEDIUM1:Girocard"
                : "Bitte geben Sie den Start-Code <b>" + c.challenge + "</b> in Ihren TAN-Generator ein.");
        tan.add("errors", new JsonArray());
        return ok(tan);
    }

    /** chipTAN QR: the challenge as a PNG (Base64) the generator scans, one row of four 8-px cells (its bits) per digit. */
    private static String challengeImage(String challenge) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 8 * challenge.length(), java.awt.image.BufferedImage.TYPE_BYTE_BINARY);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        for (int row = 0; row < challenge.length(); row++) {
            for (int bit = 0; bit < 4; bit++) if (((challenge.charAt(row) - '0') >> bit & 1) == 0) g.fillRect(8 * bit, 8 * row, 8, 8);
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private JsonObject submitTan(Session s, JsonObject request) {
        String orderReference = string(request, "orderReference");
        Challenge c = s.challenges.get(orderReference);
        if (c == null) throw new Fail(404, "no TAN challenge " + orderReference);
        String tan = string(request, "signature");
        JsonObject entity = new JsonObject();
        JsonArray errors = new JsonArray();
        if (!tan.matches("\\d{6}")) {
            errors.add("Die TAN muss aus 6 Ziffern bestehen.");
        } else if (!tan.equals(tanFor(s.user.get("login").getAsString(), c.challenge))) {
            errors.add("Die TAN ist nicht korrekt.");
        }
        if (errors.size() > 0 && ++c.tries >= 3) {
            s.challenges.remove(orderReference);
            errors.add("Der Auftrag wurde nach 3 Fehlversuchen abgebrochen.");
        }
        entity.add("errors", errors);
        if (errors.size() > 0) return status("ERROR", entity);
        s.challenges.remove(orderReference);
        s.tanSigned = true;
        entity.addProperty("hbciResponse", "0020 Auftrag " + orderReference + " ausgeführt.");
        return ok(entity);
    }

    /** A protected action takes the TAN the session last signed. */
    private static void useTan(Session s) {
        if (!s.tanSigned) throw new Fail(403, "TAN required");
        s.tanSigned = false;
    }

    // ---- SCA

    private void bind(JsonObject user, JsonObject request) {
        String instId = string(request, "instId");
        publicKey(string(request, "publicKey"));
        string(request, "keyAlias");
        JsonObject binding = request.deepCopy();
        binding.add("login", user.get("login"));
        bindings.put(instId, binding);
    }

    private static PublicKey publicKey(String base64) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
        } catch (Exception e) {
            throw new Fail(400, "publicKey is no RSA key");
        }
    }

    private JsonObject pendingAuths(String instId) {
        JsonArray pending = new JsonArray();
        JsonObject binding = bindings.get(instId);
        for (Iterator<Auth> it = auths.values().iterator(); it.hasNext(); ) {
            Auth auth = it.next();
            if (!sessions.containsKey(auth.session.id)) it.remove();
            else if (binding != null && auth.instId.equals(instId) && auth.state.equals("PENDING")) {
                try {
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, publicKey(binding.get("publicKey").getAsString()));
                    JsonObject p = new JsonObject();
                    p.addProperty("authId", auth.id);
                    p.addProperty("encOtp", Base64.getEncoder().encodeToString(cipher.doFinal(auth.otp.getBytes(StandardCharsets.UTF_8))));
                    p.add("keyAlias", binding.get("keyAlias"));
                    pending.add(p);
                } catch (java.security.GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return ok(pending);
    }

    private JsonObject confirmAuth(String authId, JsonObject request) {
        Auth auth = auths.get(authId);
        if (auth == null || !auth.state.equals("PENDING")) throw new Fail(404, "no pending authorisation " + authId);
        boolean valid;
        try {
            Signature signature = Signature.getInstance("SHA512withRSA");
            signature.initVerify(publicKey(bindings.get(auth.instId).get("publicKey").getAsString()));
            signature.update(auth.otp.getBytes(StandardCharsets.UTF_8));
            valid = signature.verify(Base64.getMimeDecoder().decode(string(request, "signedOtp")));
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            valid = false;
        }
        if (!valid) throw new Fail(403, "signature does not match the bound key");
        boolean confirmed = request.has("authConfirmed") && request.get("authConfirmed").getAsBoolean();
        auth.state = confirmed ? "CONFIRMED" : "DECLINED";
        if (confirmed) auth.session.active = true;
        else sessions.remove(auth.session.id);
        return ok(new JsonPrimitive(auth.state));
    }

    private JsonObject startTransaction(Session s, JsonObject request) {
        JsonObject challenge = retrieveTan(s, optString(request, "alias")).getAsJsonObject("entity");
        String orderReference = challenge.get("orderReference").getAsString();
        JsonObject transaction = new JsonObject();
        transaction.addProperty("transactionId", s.challenges.get(orderReference).challenge);
        transaction.addProperty("orderReference", orderReference);
        transaction.add("text", challenge.get("text"));
        return transaction;
    }

    private JsonObject scaLogin(Session s, JsonObject request) {
        JsonObject confirmation = request.getAsJsonObject("confirmation");
        String transactionId = string(confirmation, "transactionId");
        Map.Entry<String, Challenge> found = null;
        for (Map.Entry<String, Challenge> c : s.challenges.entrySet()) {
            if (c.getValue().challenge.equals(transactionId)) found = c;
        }
        if (found == null) throw new Fail(404, "no transaction " + transactionId);
        if (!string(confirmation, "tan").equals(tanFor(s.user.get("login").getAsString(), transactionId))) {
            if (++found.getValue().tries >= 3) s.challenges.remove(found.getKey());
            return status("ERROR", new JsonPrimitive("Die TAN ist nicht korrekt."));
        }
        s.challenges.remove(found.getKey());
        if (request.has("deviceBinding") && request.get("deviceBinding").isJsonObject()) bind(s.user, request.getAsJsonObject("deviceBinding"));
        s.active = true;
        return ok(new JsonPrimitive("LOGGED_IN"));
    }

    // ---- payment tokens

    private JsonObject opc(Session s, JsonObject card, Map<String, String> query) {
        String walletId = query.get("walletId"), deviceId = query.get("deviceId");
        if (walletId == null || deviceId == null) throw new Fail(400, "walletId and deviceId required");
        useTan(s);
        JsonObject token = new JsonObject();
        token.addProperty("tokenReferenceID", "DNITHE" + digits(15));
        token.addProperty("tokenState", "ACTIVE");
        token.addProperty("deviceId", deviceId);
        token.addProperty("activationDate", LocalDateTime.now().withNano(0).toString());
        card.getAsJsonArray("tokens").add(token);
        JsonObject payload = new JsonObject();
        payload.add("ephemeralId", card.get("ephemeralId"));
        payload.add("maskedCardNumber", card.get("maskedCardNumber"));
        payload.add("tokenReferenceID", token.get("tokenReferenceID"));
        payload.addProperty("walletId", walletId);
        payload.addProperty("deviceId", deviceId);
        JsonObject opc = s.user.getAsJsonObject("address").deepCopy();
        opc.add("name", card.get("holderName"));
        opc.addProperty("encryptedPayload", Base64.getEncoder().encodeToString(GSON.toJson(payload).getBytes(StandardCharsets.UTF_8)));
        return opc;
    }

    /** The account statement: a one-page PDF with the user's name, address and cards. */
    private static byte[] statement(JsonObject user) {
        JsonObject address = user.getAsJsonObject("address");
        StringBuilder lines = new StringBuilder("Kontoauszug vom " + java.time.LocalDate.now() + "\n\n"
                + user.getAsJsonArray("cards").get(0).getAsJsonObject().get("holderName").getAsString() + "\n" + address.get("street").getAsString()
                + "\n" + address.get("postalCode").getAsString() + " " + address.get("city").getAsString() + "\n");
        for (JsonElement c : user.getAsJsonArray("cards")) {
            JsonObject card = c.getAsJsonObject();
            lines.append("\n").append(card.get("cardName").getAsString()).append(" ").append(card.get("maskedCardNumber").getAsString())
                    .append(", g\u00fcltig bis ").append(card.get("validTillDate").getAsString()).append(card.get("cardBlocked").getAsBoolean() ? ", gesperrt" : "");
        }
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 60 780 Td");
        for (String line : lines.toString().split("\n", -1)) text.append(" (").append(line.replaceAll("([()\\\\])", "\\\\$1")).append(") Tj T*");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }
}
