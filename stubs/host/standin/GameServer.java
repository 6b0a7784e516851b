/*
 * Stand-in for the game's own server (GSCDefine's host, /bmx/areq.php): a plain JDK HTTP server on
 * the loopback. Req 800 opens a session with a request token, 801 signs it in with the verifier the
 * platform stand-in issued for that token, 810 opens a transaction for an item, 811 starts it and
 * adds the item to the user's list; errors carry the statuses GSCAuthentication / GSCBank check.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;

import standin.PlatformServer.Fail;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {
  static final List<String> CATALOGUE = Arrays.asList("bomb_up", "fire_up", "speed_up");

  private final PlatformServer platform;
  /** session -> {request token, user id once signed in}; transaction id -> {user id, item id, state}. */
  private final Map<String, String[]> sessions = new HashMap<>(), transactions = new HashMap<>();
  /** user id -> item id -> number owned. */
  private final Map<String, Map<String, Integer>> items = new HashMap<>();
  private int next;
  private HttpServer server;

  public GameServer(PlatformServer platform) {
    this.platform = platform;
  }

  public GameServer start() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/api/bmx/areq.php", this::handle);
    server.start();
    return this;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** The value for the System property bomberman.gameserver.host (scheme "http"), on the loopback. */
  public String host() {
    return "localhost:" + port() + "/api";
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    try {
      PlatformServer.send(ex, 200, "application/json", answer(PlatformServer.parse(new String(ex.getRequestBody().readAllBytes(), UTF_8))).toString());
    } catch (Exception e) {
      int code = e instanceof Fail ? ((Fail) e).code : 400;
      PlatformServer.send(ex, code, "application/json", "{\"Err\":" + code + ",\"msg\":" + JSONObject.quote(PlatformServer.message(e)) + "}");
    }
  }

  private JSONObject answer(Map<String, String> p) throws Exception {
    String req = String.valueOf(p.get("Req")), s = p.get("s"), user = p.get("open_id");
    if (req.equals("800")) {
      String token = PlatformServer.random();
      sessions.put(s = PlatformServer.random(), new String[] {token, null});
      return ok(s).put("oauth_token", token);
    }
    if (!req.matches("801|810|811"))
      throw new Fail(400, "unknown Req " + req);
    String[] session = sessions.get(s);
    if (session == null)
      throw new Fail(401, "unknown session");
    if (req.equals("801")) {
      if (user == null || !user.equals(platform.verifiedUser(session[0], p.get("oauth_verifier"))))
        throw new Fail(401, "the verifier was not issued for this session's token and user");
      session[1] = user;
      return ok(s).put("Item", list(user));
    }
    if (user == null || !user.equals(session[1]))
      throw new Fail(401, "the session is not signed in for " + user);
    if (req.equals("810")) {
      String item = p.get("id");
      if (!CATALOGUE.contains(item))
        throw new Fail(404, "unknown item " + item);
      for (String[] t : transactions.values())
        if (t[0].equals(user) && t[1].equals(item) && t[2].equals("open"))
          throw new Fail(409, "a transaction for " + item + " is already open");
      transactions.put("t" + ++next, new String[] {user, item, "open"});
      return ok(s).put("id", "t" + next);
    }
    String[] t = transactions.get(p.get("tran_id"));
    if (t == null || !t[0].equals(user))
      throw new Fail(404, "unknown transaction " + p.get("tran_id"));
    if (!t[2].equals("open"))
      throw new Fail(409, "transaction " + p.get("tran_id") + " already started");
    t[2] = "started";
    items.get(user).merge(t[1], 1, Integer::sum);
    return ok(s).put("Entry", list(user));
  }

  private static JSONObject ok(String s) throws Exception {
    return new JSONObject().put("Err", 0).put("s", s);
  }

  /** The user's items as JSON text: [{"id": item id, "num": number owned}, ...]. */
  private String list(String user) throws Exception {
    JSONArray a = new JSONArray();
    for (Map.Entry<String, Integer> e : items.computeIfAbsent(user, k -> new TreeMap<>()).entrySet())
      a.put(new JSONObject().put("id", e.getKey()).put("num", e.getValue()));
    return a.toString();
  }
}
