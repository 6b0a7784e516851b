/*
 * Stand-in for the platform's web service (the spWeb, pfApi and IAP hosts): a plain JDK HTTP server
 * on 127.0.0.1 serving the sign-in and service pages, the signed API /api/rpc, the reports and the
 * IAP receipt API, with members and data in memory; each answer is computed from what was sent.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.math.BigInteger;
import java.net.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformServer {
  /** The game's consumer and app (MainActivity); a coin product gives the coins in its id. */
  static final String KEY = "bomberman-consumer-key", SECRET = "bomberman-consumer-secret", APP_ID = "100001";
  static final String PACKAGE = "jp.obririx.bomberman", SESSION = "ngcore:///session_callback?", PLEASE_LOGIN = SESSION + "please_login=1";
  static final List<String> NG_WORDS = Arrays.asList("fuck", "shit", "bitch", "idiot"), PRODUCTS = Arrays.asList("coin100", "coin500");
  private static final SecureRandom RANDOM = new SecureRandom();

  /** A member: profile (id, nickname, displayName), friends, blacklist and the app's data. */
  static final class User {
    String id, password, remember, pushToken;
    JSONObject profile = new JSONObject(), appdata = new JSONObject();
    Set<String> friends = new TreeSet<>(), blocked = new TreeSet<>();
    JSONArray received = new JSONArray();
    boolean hasApp, push = true;
    int balance;
  }

  /** An answer with an HTTP status other than 200. */
  static final class Fail extends RuntimeException {
    final int code;

    Fail(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  private final Map<String, User> users = new HashMap<>(), logins = new HashMap<>();
  /** access token -> {secret, user id}; the game server's request token -> {verifier, user id}. */
  private final Map<String, String[]> tokens = new HashMap<>(), verifiers = new HashMap<>();
  /** session cookie or remember-me token -> user id. */
  private final Map<String, String> sessions = new HashMap<>();
  private final Map<String, JSONObject> boards = new TreeMap<>();
  private final Map<String, Map<String, Double>> scores = new HashMap<>();
  private final Map<String, Map<String, JSONObject>> textdata = new HashMap<>();
  private final Map<String, List<String>> reports = new HashMap<>();
  private final Set<String> credited = new HashSet<>();
  private int next;
  private HttpServer server;

  public PlatformServer start() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
    return this;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** The JSON for the System property "ralnevan.config": every host of the SDK on this server. */
  public String config() {
    String host = "127.0.0.1:" + port(), url = "http://" + host;
    return "{\"spWebDomain\":\"" + host + "\",\"spWebSSLUrl\":\"" + url + "\",\"pfApiDomain\":\"" + host
        + "\",\"iapApiUrl\":\"" + url + "\",\"analyticsUrl\":\"" + url + "/_analytics\"}";
  }

  /** Registers a member who logs in with loginId and password (nickname may be null); gives the user id. */
  public synchronized String addUser(String loginId, String password, String nickname) throws Exception {
    User u = new User();
    u.id = String.valueOf(1000 + ++next);
    u.password = password;
    u.profile.put("id", u.id).put("nickname", nickname).put("displayName", nickname);
    users.put(u.id, u);
    logins.put(loginId, u);
    return u.id;
  }

  public synchronized void befriend(String userId, String otherId) {
    users.get(userId).friends.add(otherId);
    users.get(otherId).friends.add(userId);
  }

  /** Puts targetUserId on userId's blacklist. */
  public synchronized void block(String userId, String targetUserId) {
    users.get(userId).blocked.add(targetUserId);
  }

  /** Creates a leaderboard; reverse: a lower score is better. */
  public synchronized void addLeaderboard(String id, String title, boolean reverse) throws Exception {
    board(id, true).put("title", title).put("reverse", reverse);
  }

  /** What was sent to "/_analytics", "/_aff_app_launch" (the query) or "/_api_currency_purchase", oldest first. */
  public synchronized List<String> reports(String path) {
    return new ArrayList<>(reports.getOrDefault(path, Collections.<String>emptyList()));
  }

  /** The user id when verifier is the one auth.authorizeToken issued for token; each is used once. */
  synchronized String verifiedUser(String token, String verifier) {
    String[] v = verifiers.get(token);
    return v != null && v[0].equals(verifier) ? verifiers.remove(token)[1] : null;
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
      Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
      if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded"))
        q.putAll(parse(body));
      if (path.matches("/_analytics|/_aff_app_launch|/_api_currency_purchase"))
        reports.computeIfAbsent(path, k -> new ArrayList<>()).add(body.isEmpty() ? ex.getRequestURI().getQuery() : body);
      Object r = route(ex, path, "http://" + ex.getRequestHeaders().getFirst("Host") + path, q, body);
      boolean page = r.toString().startsWith("<"), redirect = r instanceof String && !page;
      if (redirect)
        ex.getResponseHeaders().add("Location", (String) r);
      send(ex, redirect ? 302 : 200, page ? "text/html" : "application/json", r.toString());
    } catch (Exception e) {
      int code = e instanceof Fail ? ((Fail) e).code : 400;
      send(ex, code, "application/json", "{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message(e)) + "}}");
    }
  }

  /** The answer: JSON, an HTML page ("<...") or the URL to redirect to. */
  private Object route(HttpExchange ex, String path, String url, Map<String, String> q, String body) throws Exception {
    String cookie = ex.getRequestHeaders().getFirst("Cookie"), sid = null;
    for (String c : cookie == null ? new String[0] : cookie.split(";\\s*"))
      sid = c.startsWith("sid=") && sessions.containsKey(c.substring(4)) ? c.substring(4) : sid;
    User u = users.get(sessions.get(sid != null ? sid : q.get("remember_me_token")));
    String[] token;
    switch (path) {
    case "/api/rpc":
      token = signed("POST", url, q);
      if (token == null)
        throw new Fail(401, "no access token");
      return call(q.get("method"), users.get(token[1]), new JSONObject(q.get("params")));
    case "/_sdk_chk_and_auth":
    case "/_sdk_chk2":
      // An expired access token leaves the session cookie to decide.
      token = tokens.containsKey(q.get("oauth_token")) || !q.containsKey("oauth_token") ? signed("GET", url, q) : null;
      if (token != null || u == null)
        return token != null ? SESSION + "no_reload=1" : PLEASE_LOGIN;
      // asks for the device's push token while it has none
      return SESSION + "already_login=1&" + ids(u) + (u.pushToken != null ? "" : "&feedbacks="
          + URLEncoder.encode("[{\"type\":\"remote_notification_token_update\"}]", UTF_8));
    case "/_sdk_auth":
      signed("GET", url, q);
      if (u == null)
        return PLEASE_LOGIN;
      token = issue(u);
      if (u.remember == null)
        sessions.put(u.remember = random(), u.id);
      return q.getOrDefault("oauth_callback", "ngcore:///oauth_callback") + "?oauth_token=" + token[0] + "&oauth_token_secret="
          + token[1] + "&oauth_expires_in=3600&user_id=" + u.id + "&remember_me_token=" + u.remember;
    case "/_sdk_debug_auth":
      signed("GET", url, q);
      u = session(ex, account(q.get("debug_login_id"), q.get("debug_login_pw")));
      if (u == null)
        throw new Fail(401, "wrong login id or password");
      token = issue(u);
      return new JSONObject().put("user_id", u.id).put("oauth_token", token[0]).put("oauth_token_secret", token[1]);
    case "/_lg":
    case "/_sdk_remember_me":
      if (q.containsKey("oauth_signature"))
        signed("GET", url, q);
      if (q.containsKey("login_id") || path.equals("/_lg"))
        u = account(q.get("login_id"), q.get("login_pw"));
      if (session(ex, u) != null)
        return SESSION + "login_complete=1&" + ids(u);
      return (q.containsKey("login_id") ? "<p>Wrong login id or password.</p>" : "") + "<form action=\"" + path + "\">Login id <input"
          + " name=\"login_id\"> Password <input type=\"password\" name=\"login_pw\"> <button>Log in</button></form>" + link("login_cancel", "Cancel");
    case "/_logout":
      sessions.remove(sid);
      if (u != null) {
        sessions.remove(u.remember);
        u.remember = null;
      }
      ex.getResponseHeaders().add("Set-Cookie", "sid=; Max-Age=0; Path=/");
      return PLEASE_LOGIN;
    case "/_sdk_out":
      return q.get("url").toString();
    case "/_sdk_share_message":
      return "<h1>" + esc(q.get("title")) + "</h1><p>" + esc(q.get("message")) + "</p>"
          + (q.containsKey("pictureUrl") ? "<img src=\"" + esc(q.get("pictureUrl")) + "\">" : "") + link("dismiss_window", "OK");
    case "/_sdk_badge":
      token = tokens.get(q.get("access_token"));
      if (token == null)
        throw new Fail(401, "unknown access token");
      return new JSONObject().put("num", users.get(token[1]).received.length());
    case "/_aff_app_launch":
    case "/_analytics":
      return new JSONObject().put("status", 0);
    case "/_api_currency_purchase":
      return new JSONObject().put("status", purchase(new JSONObject(body)));
    }
    if (!path.matches("/_sdk_nm_reg|/_bank|/_friend_picker|/_coin_iab_done|/_coin_done|/_coin_iab_err"))
      throw new Fail(404, "no page " + path);
    if (u == null)
      return PLEASE_LOGIN;
    String nick = q.get("nickname"), page = "<p>" + u.balance + " coins</p>" + link("dismiss_window", "Close");
    if (path.equals("/_sdk_nm_reg")) {
      boolean had = !u.profile.isNull("nickname");
      if (!had && nick != null && !nick.trim().isEmpty() && clean(nick))
        u.profile.put("nickname", nick).put("displayName", nick);
      if (!u.profile.isNull("nickname"))
        return "ngcore:///dismiss_window#nickname_already_registered=" + had;
      return (nick != null ? "<p>This nickname cannot be used.</p>" : "") + "<form action=\"/_sdk_nm_reg\">Nickname <input name=\"nickname\""
          + " value=\"" + esc(nick != null ? nick : q.get("hint")) + "\"> <button>OK</button></form>";
    } else if (path.equals("/_bank")) {
      for (String p : PRODUCTS)
        page += link("iab_purchase?order_id=o" + ++next + "&product_id=" + p + "&type=1&unit_price=" + p.substring(4), p);
    } else if (path.equals("/_friend_picker")) {
      for (String f : u.friends)
        page += link((users.get(f).hasApp ? "users_picked" : "users_invited") + "#ids=" + f, users.get(f).profile.optString("nickname", f));
      page += link("users_picked#ids=" + String.join(",", u.friends), "All");
    } else {
      page = "<p>" + (path.endsWith("err") ? q.containsKey("ErrProcessedCoin") ? "Already processed." : "The purchase failed."
          : "0".equals(q.getOrDefault("status", "0")) ? "Purchase complete." : "The purchase failed (" + esc(q.get("status")) + ").")
          + "</p>" + page;
    }
    return page;
  }

  /** One API method called by the member me; the own-data methods work on me ("@me"). */
  private JSONObject call(String method, User me, JSONObject a) throws Exception {
    String group = a.optString("groupId");
    JSONArray fields = a.optJSONArray("fields"), ids = a.optJSONArray("userId");
    List<JSONObject> list = new ArrayList<>();
    User u = ids != null || !a.has("userId") || "@me".equals(a.get("userId")) ? me : users.get(a.getString("userId"));
    if (u == null)
      throw new Fail(404, "no user " + a.get("userId"));
    JSONObject b = method.startsWith("scores") ? board(a.getString("leaderboardId"), method.endsWith("update")) : null, t, e;
    Map<String, Double> s = b == null ? null : scores.get(b.getString("id"));
    switch (method) {
    case "people.get":
      for (String id : ids != null ? strings(ids) : "@friends".equals(group) ? u.friends : Collections.<String>emptySet()) {
        JSONObject p = profile(users.get(id));
        // the filter the SDK sends: hasApp equals true
        if (p != null && (!a.has("filterBy") || p.optBoolean(a.getString("filterBy"))))
          list.add(pick(p, fields));
      }
      return ids != null || "@friends".equals(group) ? page(list, a) : pick(profile(u), fields);
    case "scores.update":
      double value = a.getJSONObject("score").getDouble("value");
      if (!s.containsKey(me.id) || better(b, value, s.get(me.id)))
        s.put(me.id, value);
      b.put("updated", Instant.now().toString());
      return score(b, me.id);
    case "scores.delete":
      s.remove(me.id);
      return new JSONObject();
    case "scores.get":
      if ("@self".equals(group))
        return score(b, u.id);
      for (String id : "@friends".equals(group) ? u.friends : s.keySet())
        if (s.containsKey(id))
          list.add(score(b, id));
      list.sort((x, y) -> x.optInt("rank") - y.optInt("rank"));
      return page(list, a);
    case "leaderboards.get":
      if (a.opt("leaderboardId") instanceof String)
        return pick(board(a.getString("leaderboardId"), false), fields);
      for (String id : a.has("leaderboardId") ? strings(a.getJSONArray("leaderboardId")) : boards.keySet())
        if (boards.containsKey(id))
          list.add(pick(boards.get(id), fields));
      return page(list, a);
    case "textdata.create":
    case "textdata.get":
    case "textdata.update":
    case "textdata.delete":
      String name = a.getString("textdataGroupName");
      Map<String, JSONObject> g = textdata.computeIfAbsent(name, k -> new TreeMap<>());
      t = a.optJSONObject("textdata");
      e = g.get(a.optString("textdataId"));
      if (method.endsWith("get")) {
        for (String id : strings(a.getJSONArray("textdataId")))
          if (g.containsKey(id))
            list.add(g.get(id));
        return new JSONObject().put("entry", new JSONArray(list));
      } else if (method.endsWith("create")) {
        g.put(String.valueOf(++next), e = new JSONObject().put("id", String.valueOf(next)).put("groupName", name).put("writerId", me.id)
            .put("parentId", t.optString("parentId")).put("ownerId", t.optString("ownerId", me.id)).put("publish", t.optString("publish", "1")));
      } else if (e == null) {
        throw new Fail(404, "no textdata " + a.optString("textdataId"));
      } else if (method.endsWith("delete")) {
        return g.remove(e.getString("id"));
      }
      return e.put("data", t.optString("data")).put("status", t.optString("status", "0")).put("updated", Instant.now().toString());
    case "appdata.get":
      e = new JSONObject();
      for (String k : strings(fields == null ? u.appdata.names() : fields))
        e.put(k, u.appdata.opt(k));
      return new JSONObject().put("entry", e);
    case "appdata.update":
    case "appdata.delete":
      t = a.optJSONObject("data");
      for (String k : strings(t != null ? t.names() : fields))
        me.appdata.put(k, t != null ? String.valueOf(t.get(k)) : null);
      return new JSONObject().put("entry", me.appdata);
    case "blacklist.get":
      for (String id : u.blocked)
        if (!a.has("targetUserId") || id.equals(a.getString("targetUserId")))
          list.add(new JSONObject().put("targetUserId", id));
      return page(list, a);
    case "profanity.check":
      return new JSONObject().put("valid", clean(a.getString("text")));
    case "remotenotification.updateToken":
      me.pushToken = String.valueOf(a.get("token"));
      return new JSONObject();
    case "remotenotification.setEnabled":
      me.push = a.getBoolean("enabled");
      // and answers as getEnabled
    case "remotenotification.getEnabled":
      return new JSONObject().put("enabled", me.push);
    case "remotenotification.send":
      if (u.push)
        u.received.put(a.getJSONObject("payload"));
      return new JSONObject().put("delivered", u.push);
    case "bank.getBalance":
      return new JSONObject().put("balance", me.balance);
    case "auth.authorizeToken":
      String verifier = random();
      verifiers.put(a.getString("token"), new String[] {verifier, me.id});
      return new JSONObject().put("verifier", verifier);
    }
    throw new Fail(400, "unknown method " + method);
  }

  /** An IAP receipt: 0 credited, 200 nothing (left) to credit, 103 invalid or mismatched. */
  private int purchase(JSONObject r) throws Exception {
    String data = r.optString("signed_data");
    User u = users.get(r.optString("user_id"));
    byte[] sha = MessageDigest.getInstance("SHA-256").digest(data.getBytes(UTF_8));
    if (u == null || !APP_ID.equals(r.optString("app_id")) || !r.optString("signature").equals(Base64.getEncoder().encodeToString(sha)))
      return 103;
    JSONArray orders = r.optString("method").endsWith("_v3") ? new JSONArray().put(new JSONObject(data)) : new JSONObject(data).getJSONArray("orders");
    int status = 200;
    for (int i = 0; i < orders.length(); i++) {
      JSONObject o = orders.getJSONObject(i);
      if (!PACKAGE.equals(o.optString("packageName")) || !PRODUCTS.contains(o.optString("productId")))
        return 103;
      if (o.optInt("purchaseState") == 0 && credited.add(o.getString("orderId"))) {
        u.balance += Integer.parseInt(o.getString("productId").substring(4));
        status = 0;
      }
    }
    return status;
  }

  /** Checks the consumer's (and token's) HMAC-SHA1 signature; gives the token's {secret, user id} or null. */
  private String[] signed(String method, String url, Map<String, String> q) throws Exception {
    String[] token = tokens.get(q.get("oauth_token"));
    // Unlike RFC 5849 section 3.2, which also has the server reject a nonce, timestamp and token
    // combination it has seen before, this stub checks only the consumer key, the token and the
    // signature; oauth_timestamp, oauth_nonce and oauth_signature_method are never read, so a
    // replayed request is accepted.
    if (!KEY.equals(q.get("oauth_consumer_key")) || q.containsKey("oauth_token") && token == null)
      throw new Fail(401, "unknown consumer or token");
    TreeMap<String, String> sorted = new TreeMap<>();
    // RFC 5849 puts every parameter into the signature base string, even when a name repeats. Here
    // q holds one value per name, and a form body's value replaces the query's in handle, so a
    // repeated name is signed with one value only.
    q.forEach((k, v) -> sorted.put(enc(k), enc(v)));
    sorted.remove("oauth_signature");
    String params = String.join("&", sorted.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new));
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec((enc(SECRET) + "&" + enc(token == null ? "" : token[0])).getBytes(UTF_8), "HmacSHA1"));
    byte[] sig = mac.doFinal((method + "&" + enc(url) + "&" + enc(params)).getBytes(UTF_8));
    if (!Base64.getEncoder().encodeToString(sig).equals(q.get("oauth_signature")))
      throw new Fail(401, "bad signature");
    return token;
  }

  /** A new access token {token, secret} for u, who now has the app. */
  private String[] issue(User u) {
    String[] token = {random(), random()};
    tokens.put(token[0], new String[] {token[1], u.id});
    u.hasApp = true;
    return token;
  }

  /** The member when the password is right, else null. */
  private User account(String loginId, String password) {
    User u = logins.get(loginId);
    return u != null && u.password.equals(password) ? u : null;
  }

  /** Starts a web session (cookie) for u unless u is null; gives u. */
  private User session(HttpExchange ex, User u) {
    if (u != null) {
      String sid = random();
      sessions.put(sid, u.id);
      ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
    }
    return u;
  }

  private static String ids(User u) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-1").digest(u.id.getBytes(UTF_8));
    return "user_id=" + u.id + "&user_id_hash=" + String.format("%040x", new BigInteger(1, hash))
        + (u.profile.isNull("nickname") ? "" : "&has_nickname=1");
  }

  private static JSONObject profile(User u) throws Exception {
    return u == null ? null : new JSONObject(u.profile.toString()).put("hasApp", u.hasApp);
  }

  private JSONObject board(String id, boolean create) throws Exception {
    if (!boards.containsKey(id) && !create)
      throw new Fail(404, "no leaderboard " + id);
    if (!boards.containsKey(id)) {
      scores.put(id, new HashMap<>());
      boards.put(id, new JSONObject(Map.of("id", id, "appId", APP_ID, "title", id, "scoreFormat", "NUMBER", "scorePrecision", 0,
          "iconUrl", "", "allowLowerScore", false, "reverse", false, "defaultScore", 0, "archived", false))
          .put("published", true).put("updated", Instant.now().toString()));
    }
    return boards.get(id);
  }

  private static boolean better(JSONObject board, double x, double y) {
    return board.optBoolean("reverse") ? x < y : x > y;
  }

  /** userId's score with its rank: 1 + the number of better scores. */
  private JSONObject score(JSONObject b, String userId) throws Exception {
    Double value = scores.get(b.getString("id")).get(userId);
    if (value == null)
      throw new Fail(404, "no score of " + userId);
    int rank = 1;
    for (double other : scores.get(b.getString("id")).values())
      rank += better(b, other, value) ? 1 : 0;
    return new JSONObject().put("userId", userId).put("value", value).put("rank", rank)
        .put("displayValue", String.format(Locale.US, "%." + b.optInt("scorePrecision") + "f", value));
  }

  private static boolean clean(String text) {
    return NG_WORDS.stream().noneMatch(text.toLowerCase()::contains);
  }

  /** The requested fields of o, and its id; all of o when fields is null. */
  private static JSONObject pick(JSONObject o, JSONArray fields) throws Exception {
    JSONObject r = fields == null ? o : new JSONObject().put("id", o.opt("id"));
    for (String k : strings(fields))
      r.put(k, o.opt(k));
    return r;
  }

  /** One page of all: startIndex counts from 0; a count of 0 or less means all that follow. */
  private static JSONObject page(List<JSONObject> all, JSONObject a) throws Exception {
    int start = Math.min(Math.max(a.optInt("startIndex"), 0), all.size()), count = a.optInt("count");
    List<JSONObject> l = all.subList(start, count > 0 ? Math.min(start + count, all.size()) : all.size());
    return new JSONObject().put("entry", new JSONArray(l)).put("startIndex", start).put("itemsPerPage", l.size()).put("totalResults", all.size());
  }

  private static List<String> strings(JSONArray a) throws Exception {
    List<String> l = new ArrayList<>();
    for (int i = 0; a != null && i < a.length(); i++)
      l.add(a.getString(i));
    return l;
  }

  static String message(Exception e) {
    return e instanceof Fail ? e.getMessage() : String.valueOf(e);
  }

  static String random() {
    return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
  }

  private static String link(String command, String text) {
    return "<a href=\"ngcore:///" + command + "\">" + esc(text) + "</a><br>";
  }

  private static String esc(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** RFC 5849 percent-encoding, as the SDK's SignedRequest writes it. */
  private static String enc(String s) {
    return URLEncoder.encode(s, UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
  }

  static Map<String, String> parse(String text) {
    Map<String, String> map = new TreeMap<>();
    for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&"))
      map.put(URLDecoder.decode(pair.replaceAll("=.*", ""), UTF_8), URLDecoder.decode(pair.replaceAll("^[^=]*=?", ""), UTF_8));
    return map;
  }

  static void send(HttpExchange ex, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(UTF_8);
    ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
    ex.sendResponseHeaders(status, bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }
}
