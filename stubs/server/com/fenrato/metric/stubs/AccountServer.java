/*
 * Parses the data file once, resolving relative send times against construction time, and answers
 * requests on eight threads through route(), which turns bad input into 400 and other failures
 * into 500. Codes and tokens live only in this instance's memory, so a server restarted on the
 * same port accepts none of an earlier one's tokens. stop() frees the port.
 */
package com.fenrato.metric.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for the email-marketing account's service: a small HTTP server that serves one account
 * from a JSON data file. It answers the REST API the app calls (under /api, bearer token required),
 * the per-mailing stats JSON (/stats/{id}.json, no auth), each mailing's web view page (/view/{id})
 * and a plain sign-in stand-in for its OAuth (/oauth/authorize, /oauth/token, /oauth/callback).
 *
 * <p>Data file format (unknown keys are ignored, missing counts are 0):
 * <pre>
 * {"account_id": 42,
 *  "mailings": [                                   // served in this order
 *   {"mailing_id": 1001, "name": "Spring", "subject": "Hi", "sender": "Shop", "recipient_count": 1000,
 *    "sent": "-3d",                                // send start, see Times below
 *    "status": "c", "type": "m",                   // mailing_status / mailing_type (first letter counts)
 *    "score": 7.4, "workflow": [],                 // workflow non-empty = automated
 *    "opens": {"devices": {"Desktop": 100, "Mobile": 150}, "clients": {"Gmail": 200, "AOL": 50}},
 *    "clicks": {"https://a": {"count": 30, "names": {"Ann": 2}}},
 *    "shares": {"Facebook": {"shares": 3, "clicks": 10}},
 *    "sign_ups": 1, "opt_outs": 2,
 *    "series": [{"at": "+30m", "deliveries": 990, "bounces": 10, "opens": 80, "clicks": 12,
 *                "unique_clicks": 9, "optouts": 0, "shares": 1}]}]}   // running totals at "at"
 * </pre>
 * Times: "-3d", "-5h", "-40m", "+30s" are offsets (days, hours, minutes, seconds) from the server's
 * start for "sent" and from the mailing's send start for a series point's "at"; anything else is an
 * absolute local time such as "2026-01-01T10:00:00" in the JVM's default time zone. Series points
 * hold totals; the per-interval counts served are the differences between consecutive points.
 * Stats are computed from these counts (opens = sum of devices, clicks = sum of link counts,
 * shares = sum of network shares; rates divide by recipient_count).
 */
public class AccountServer {

    private static final String CLIENT_ID = "metric-android";
    private static final String CLIENT_SECRET = "metric-secret";
    private static final int PAGE_SIZE = 500;
    private static final String[] SERIES_KEYS =
            {"deliveries", "bounces", "opens", "clicks", "unique_clicks", "optouts", "shares"};
    /** /api/{acct}/ + mailings | mailings/{id} (3) | response/series/{id} (4) | response/{id}/shares/overview (5) */
    private static final Pattern API_PATH =
            Pattern.compile("/api/([^/]+)/(mailings|mailings/(\\d+)|response/series/(\\d+)|response/(\\d+)/shares/overview)");
    private static final Pattern RELATIVE_TIME = Pattern.compile("([+-])(\\d+)([dhms])");
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final long mAccountID;
    private final Map<Long, StoredMailing> mMailings = new LinkedHashMap<>();
    /** One-time authorization codes: code -> {username, redirect_uri}. */
    private final Map<String, String[]> mCodes = new ConcurrentHashMap<>();
    /** Issued access tokens: token -> username. */
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private String mBaseURL;

    /** A mailing of the data file with its send start resolved to epoch milliseconds. */
    private record StoredMailing(long id, JsonObject data, long sent) { }

    /** A response to send: status, content type, body and, for redirects, a location. */
    private record Reply(int status, String type, String body, String location) { }

    private interface Route {
        Reply handle(HttpExchange exchange, Map<String, String> params);
    }

    private AccountServer(String dataJson) {
        JsonObject root = new JsonParser().parse(dataJson).getAsJsonObject();
        mAccountID = root.get("account_id").getAsLong();
        long now = System.currentTimeMillis();
        for (JsonElement element : root.getAsJsonArray("mailings")) {
            JsonObject data = element.getAsJsonObject();
            long id = data.get("mailing_id").getAsLong();
            mMailings.put(id, new StoredMailing(id, data, parseTime(data.get("sent").getAsString(), now)));
        }
    }

    /** Parses the data and starts serving it on localhost:port. */
    public static AccountServer start(int port, String dataJson) {
        AccountServer server = new AccountServer(dataJson);
        try {
            server.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.mBaseURL = "http://localhost:" + server.mServer.getAddress().getPort();
        server.route("/api/", server::api);
        server.route("/stats/", server::stats);
        server.route("/view/", server::view);
        server.route("/oauth/", server::oauth);
        server.mExecutor = Executors.newFixedThreadPool(8);
        server.mServer.setExecutor(server.mExecutor);
        server.mServer.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Does what the authorize and token steps do for this user and returns the access token. */
    public String signIn(String username) {
        // Issues a token for any username directly, with no code, redirect or client check as in
        // the OAuth flow.
        return issueToken(username).get("access_token").getAsString();
    }

    /** Arguments: the data file path and optionally the port (default 8642). Runs until killed. */
    public static void main(String[] args) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        AccountServer server = start(args.length > 1 ? Integer.parseInt(args[1]) : 8642, data);
        System.out.println("Serving account " + server.mAccountID + " at " + server.mBaseURL);
        Thread.currentThread().join();
    }

    private void route(String path, Route route) {
        mServer.createContext(path, exchange -> {
            Reply reply;
            try {
                Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
                if ("POST".equals(exchange.getRequestMethod())) {
                    params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                }
                reply = route.handle(exchange, params);
            } catch (IllegalArgumentException | IllegalStateException | IndexOutOfBoundsException
                    | UnsupportedOperationException | JsonParseException e) {
                reply = json(400, "{\"error\":\"bad_request\"}");
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = json(500, "{\"error\":\"server_error\"}");
            }
            byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
            if (reply.location() != null) {
                exchange.getResponseHeaders().set("Location", reply.location());
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type() + "; charset=utf-8");
            exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
    }

    private Reply api(HttpExchange exchange, Map<String, String> params) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !mTokens.containsKey(authorization.substring(7))) {
            return json(401, "{\"error\":\"unauthorized\"}");
        }
        Matcher path = API_PATH.matcher(exchange.getRequestURI().getPath());
        if (!path.matches() || !path.group(1).equals(String.valueOf(mAccountID))) {
            return notFound();
        }
        if (path.group(2).equals("mailings")) {
            return mailings(params);
        }
        StoredMailing mailing = find(path.group(3) != null ? path.group(3)
                : path.group(4) != null ? path.group(4) : path.group(5));
        if (mailing == null) {
            return notFound();
        }
        return json(200, GSON.toJson(path.group(3) != null ? mailingJson(mailing)
                : path.group(4) != null ? series(mailing) : sharesOverview(mailing)));
    }

    /** The count or one page of the mailings that the filter, statuses and types select. */
    private Reply mailings(Map<String, String> params) {
        long cutoff = params.containsKey("filter") ? filterCutoff(params.get("filter")) : Long.MIN_VALUE;
        List<StoredMailing> selected = new ArrayList<>();
        for (StoredMailing mailing : mMailings.values()) {
            if (mailing.sent() >= cutoff && matches(params.get("mailing_statuses"), str(mailing.data(), "status", "c"))
                    && matches(params.get("mailing_types"), str(mailing.data(), "type", "m"))) {
                selected.add(mailing);
            }
        }
        if ("true".equals(params.get("count"))) {
            return json(200, String.valueOf(selected.size()));
        }
        int start = Math.min(Math.max(Integer.parseInt(params.getOrDefault("start", "0")), 0), selected.size());
        JsonArray page = new JsonArray();
        for (StoredMailing mailing : selected.subList(start, Math.min(start + PAGE_SIZE, selected.size()))) {
            page.add(mailingJson(mailing));
        }
        return json(200, GSON.toJson(page));
    }

    /**
     * Earliest send start the filter allows. Supports ["and", ["send_started", "in last", {"month": N}], ...]
     * and a single such condition.
     */
    private static long filterCutoff(String filterJson) {
        JsonArray filter = new JsonParser().parse(filterJson).getAsJsonArray();
        boolean isAnd = filter.get(0).isJsonPrimitive() && "and".equals(filter.get(0).getAsString());
        long cutoff = Long.MIN_VALUE;
        for (int i = isAnd ? 1 : 0; i < (isAnd ? filter.size() : 1); i++) {
            JsonArray condition = isAnd ? filter.get(i).getAsJsonArray() : filter;
            if (!"send_started".equals(condition.get(0).getAsString()) || !"in last".equals(condition.get(1).getAsString())
                    || !condition.get(2).getAsJsonObject().has("month")) {
                throw new IllegalArgumentException("Unsupported filter: " + condition);
            }
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -condition.get(2).getAsJsonObject().get("month").getAsInt());
            cutoff = Math.max(cutoff, calendar.getTimeInMillis());
        }
        return cutoff;
    }

    private JsonObject mailingJson(StoredMailing mailing) {
        JsonObject data = mailing.data();
        return object("account_id", mAccountID, "mailing_id", mailing.id(),
                "name", data.has("name") ? data.get("name") : JsonNull.INSTANCE,
                "public_webview_url", mBaseURL + "/view/" + mailing.id(), "recipient_count", num(data, "recipient_count"),
                "sender", str(data, "sender", ""), "send_started", "@D:" + formatTime(mailing.sent()),
                "mailing_status", str(data, "status", "c"), "subject", str(data, "subject", ""),
                "mailing_type", str(data, "type", "m"));
    }

    private static JsonArray series(StoredMailing mailing) {
        JsonArray series = new JsonArray();
        JsonObject previous = new JsonObject();
        for (JsonElement element : arr(mailing.data(), "series")) {
            JsonObject point = element.getAsJsonObject();
            JsonObject json = new JsonObject();
            json.addProperty("timestamp", "@D:" + formatTime(parseTime(point.get("at").getAsString(), mailing.sent())));
            for (String key : SERIES_KEYS) {
                json.addProperty(key, num(point, key) - num(previous, key));
            }
            for (String key : SERIES_KEYS) {
                json.addProperty("total_" + key, num(point, key));
            }
            series.add(json);
            previous = point;
        }
        return series;
    }

    private static JsonArray sharesOverview(StoredMailing mailing) {
        JsonArray overview = new JsonArray();
        for (Map.Entry<String, JsonElement> network : obj(mailing.data(), "shares").entrySet()) {
            JsonObject counts = network.getValue().getAsJsonObject();
            overview.add(object("network", network.getKey(),
                    "share_count", num(counts, "shares"), "share_clicks", num(counts, "clicks")));
        }
        return overview;
    }

    private Reply stats(HttpExchange exchange, Map<String, String> params) {
        String name = exchange.getRequestURI().getPath().substring("/stats/".length());
        StoredMailing mailing = name.endsWith(".json") ? find(name.substring(0, name.length() - 5)) : null;
        return mailing == null ? notFound() : json(200, GSON.toJson(statsJson(mailing)));
    }

    private JsonObject statsJson(StoredMailing mailing) {
        JsonObject data = mailing.data();
        int recipients = num(data, "recipient_count");
        JsonObject devices = obj(obj(data, "opens"), "devices");
        JsonObject links = new JsonObject();
        JsonObject names = new JsonObject();
        for (Map.Entry<String, JsonElement> link : obj(data, "clicks").entrySet()) {
            links.addProperty(link.getKey(), num(link.getValue().getAsJsonObject(), "count"));
            names.add(link.getKey(), object("names", obj(link.getValue().getAsJsonObject(), "names")));
        }
        int opens = sum(devices, null);
        int clicks = sum(links, null);
        int shares = sum(obj(data, "shares"), "shares");
        return object("aggregate", object("mailing", object(
                "score", data.has("score") ? data.get("score") : new JsonPrimitive(0),
                "webview", object("url", mBaseURL + "/view/" + mailing.id()),
                "workflow", arr(data, "workflow"),
                "opens", object("count", opens, "rate", rate(opens, recipients),
                        "devices", devices, "clients", obj(obj(data, "opens"), "clients")),
                "clicks", object("count", clicks, "rate", rate(clicks, recipients), "links", links, "names", names),
                "shares", object("count", shares, "rate", rate(shares, recipients)),
                "sign_ups", object("count", num(data, "sign_ups")),
                "opt_outs", object("rate", rate(num(data, "opt_outs"), recipients)))));
    }

    private Reply view(HttpExchange exchange, Map<String, String> params) {
        StoredMailing mailing = find(exchange.getRequestURI().getPath().substring("/view/".length()));
        if (mailing == null) {
            return html(404, page("Not found", "<p>No such mailing.</p>"));
        }
        String subject = escape(str(mailing.data(), "subject", ""));
        return html(200, page(subject, "<h1>" + subject + "</h1><p>From " + escape(str(mailing.data(), "sender", "")) + "</p>"));
    }

    private Reply oauth(HttpExchange exchange, Map<String, String> params) {
        switch (exchange.getRequestURI().getPath()) {
            case "/oauth/authorize":
                return authorize(params);
            case "/oauth/token":
                if (!"POST".equals(exchange.getRequestMethod())) {
                    return json(405, "{\"error\":\"invalid_request\"}");
                }
                return token(params);
            case "/oauth/callback":
                return html(200, page("Signed in", "<p>Signed in.</p>"));
            default:
                return notFound();
        }
    }

    /** Shows the sign-in form, or with a username issues a one-time code and redirects with it. */
    private Reply authorize(Map<String, String> params) {
        String redirectURI = params.get("redirect_uri");
        if (!CLIENT_ID.equals(params.get("client_id")) || redirectURI == null) {
            return html(400, page("Sign-in error", "<p>Unknown client or missing redirect_uri.</p>"));
        }
        // Unlike a real sign-in, any non-empty username is accepted with no password. A state
        // parameter is not carried into the redirect, which OAuth requires when the client sends
        // one.
        String username = params.get("username");
        if (username == null || username.isEmpty()) {
            return html(200, page("Sign in", "<h1>Sign in</h1><form method=\"post\" action=\"/oauth/authorize\">"
                    + "<input type=\"hidden\" name=\"response_type\" value=\"code\">"
                    + "<input type=\"hidden\" name=\"client_id\" value=\"" + escape(CLIENT_ID) + "\">"
                    + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + escape(redirectURI) + "\">"
                    + "<label for=\"username\">Username</label> <input type=\"text\" id=\"username\" name=\"username\">"
                    + " <button type=\"submit\">Sign in</button></form>"));
        }
        String code = newSecret();
        mCodes.put(code, new String[]{username, redirectURI});
        return new Reply(302, "text/html", "", redirectURI + (redirectURI.contains("?") ? "&" : "?") + "code=" + code);
    }

    /** Trades a code issued here (once) for a token bound to the account. */
    private Reply token(Map<String, String> params) {
        // Wrong client credentials and other grant types, refresh_token included, all get 400
        // invalid_grant, where OAuth answers invalid_client or unsupported_grant_type.
        String[] grant = "authorization_code".equals(params.get("grant_type")) && CLIENT_ID.equals(params.get("client_id"))
                && CLIENT_SECRET.equals(params.get("client_secret")) && params.get("code") != null
                ? mCodes.remove(params.get("code")) : null;
        if (grant == null || !grant[1].equals(params.get("redirect_uri"))) {
            return json(400, "{\"error\":\"invalid_grant\"}");
        }
        return json(200, GSON.toJson(issueToken(grant[0])));
    }

    private JsonObject issueToken(String username) {
        String accessToken = newSecret();
        mTokens.put(accessToken, username);
        JsonArray accountIDs = new JsonArray();
        accountIDs.add(new JsonPrimitive(mAccountID));
        // expires_in promises 3600 seconds, but tokens here never expire. The refresh token is not
        // stored, so it can never be redeemed.
        return object("access_token", accessToken, "expires_in", 3600, "refresh_token", newSecret(),
                "token_type", "bearer", "account_ids", accountIDs);
    }

    private StoredMailing find(String id) {
        return id != null && id.matches("\\d{1,18}") ? mMailings.get(Long.valueOf(id)) : null;
    }

    private String newSecret() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static long parseTime(String text, long base) {
        Matcher relative = RELATIVE_TIME.matcher(text.trim());
        if (!relative.matches()) {
            return LocalDateTime.parse(text.trim()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        TimeUnit unit = switch (relative.group(3)) {
            case "d" -> TimeUnit.DAYS;
            case "h" -> TimeUnit.HOURS;
            case "m" -> TimeUnit.MINUTES;
            default -> TimeUnit.SECONDS;
        };
        long offset = unit.toMillis(Long.parseLong(relative.group(2)));
        return "-".equals(relative.group(1)) ? base - offset : base + offset;
    }

    private static String formatTime(long millis) {
        return DATE_FORMAT.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                            equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /** Whether the first letter of value is among the first letters of a comma list such as "s,c"; no list matches all. */
    private static boolean matches(String list, String value) {
        for (String item : list == null ? new String[0] : list.split(",")) {
            if (!item.isBlank() && !value.isEmpty()
                    && Character.toLowerCase(item.trim().charAt(0)) == Character.toLowerCase(value.charAt(0))) {
                return true;
            }
        }
        return list == null;
    }

    private static int num(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsInt() : 0;
    }

    private static String str(JsonObject object, String key, String fallback) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback;
    }

    private static JsonObject obj(JsonObject object, String key) {
        return object.has(key) ? object.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonArray arr(JsonObject object, String key) {
        return object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
    }

    /** Sum of the object's numbers, or of the given key of each of its objects. */
    private static int sum(JsonObject object, String key) {
        int sum = 0;
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            sum += key == null ? entry.getValue().getAsInt() : num(entry.getValue().getAsJsonObject(), key);
        }
        return sum;
    }

    private static double rate(int count, int recipients) {
        return recipients == 0 ? 0 : (double) count / recipients;
    }

    /** A JSON object of key, value pairs; values are JsonElements, Numbers or Strings. */
    private static JsonObject object(Object... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            json.add((String) pairs[i], value instanceof JsonElement element ? element
                    : value instanceof Number number ? new JsonPrimitive(number) : new JsonPrimitive((String) value));
        }
        return json;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    private static Reply json(int status, String body) {
        return new Reply(status, "application/json", body, null);
    }

    private static Reply html(int status, String body) {
        return new Reply(status, "text/html", body, null);
    }

    private static Reply notFound() {
        return json(404, "{\"error\":\"not_found\"}");
    }
}
