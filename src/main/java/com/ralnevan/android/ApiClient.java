/*
 * Builds a signed form-encoded POST on the caller's thread, sends it on a new thread with
 * HttpURLConnection, and sorts the answer into success, server error or network failure. The
 * endpoint URL is fixed in the constructor from ServerConfig. sendRequest needs a UserSession at
 * call time for the signing credentials. post() then hands exactly one outcome to the handler
 * through a Handler on the main looper.
 */
package com.ralnevan.android;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.SignedRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Sends platform API calls. Wire format: POST http(s)://&lt;pfApiDomain&gt;/api/rpc with an
 * application/x-www-form-urlencoded body holding "method", "params" (the JSON text) and the oauth_*
 * parameters of SignedRequest, signed over all of them with the session's credentials. The answer
 * is a JSON object; an "error" member {"code":int,"message":String} or an HTTP status of 400 or
 * more is a server error. Callbacks run on the main thread.
 */
public class ApiClient
{
  private static final String TAG = "ApiClient";
  private final String url;

  /**
   * Throws SDKException when the ServerConfig is not set yet.
   */
  public ApiClient(boolean secure) throws SDKException
  {
    // The domain is read once here, so a later ServerConfig change reaches only clients made after
    // it.
    this.url = (secure ? "https://" : "http://") + ServerConfig.getInstance().getPfApiDomain() + "/api/rpc";
  }

  public void request(String method, JSONObject params, JsonResponseHandler handler) throws SDKException
  {
    sendRequest(method, params, handler);
  }

  /**
   * Signs the call now and sends it on a worker thread. Throws SDKException when there is no
   * UserSession.
   */
  public void sendRequest(String method, JSONObject params, final JsonResponseHandler handler) throws SDKException
  {
    UserSession session = UserSession.getInstance();
    if (session == null)
      throw new SDKException("UserSession is not initialized yet.");
    // The TreeMap keeps the parameters sorted by name before SignedRequest adds to them and signs
    // over them.
    TreeMap map = new TreeMap();
    map.put("method", method);
    map.put("params", params.toString());
    SignedRequest signed = new SignedRequest(session.getDataStore());
    signed.sign("POST", url, map);
    final String body = signed.toQueryString();
    Logger.debug(TAG, "request " + method + " " + params);
    new Thread(new Runnable() {
      public void run() { post(body, handler); }
    }).start();
  }

  /** Runs on the worker thread; hands the outcome to the main thread. */
  private void post(String body, final JsonResponseHandler handler)
  {
    Handler main = new Handler(Looper.getMainLooper());
    String text = null;
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      OutputStream out = conn.getOutputStream();
      out.write(body.getBytes("UTF-8"));
      out.close();
      final int status = conn.getResponseCode();
      // An error status carries its body on the error stream, which may be null; the text is then
      // empty.
      InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
      text = in == null ? "" : readAll(in);
      conn.disconnect();
      JSONObject json = null;
      // A body that is not JSON is fatal only for a success status. For status 200 it rethrows and
      // ends in onNetworkFailure with the raw text. For status 500 with body "oops", json stays
      // null and the failure becomes Error(500, "oops") with no JSON.
      try { json = new JSONObject(text); } catch (Exception e) { if (status < 400) throw e; }
      Object err = json == null ? null : json.opt("error");
      if (status >= 400 || err != null) {
        JSONObject eo = err instanceof JSONObject ? (JSONObject) err : null;
        // An object error gives its own code and message, so {"code":12,"message":"x"} gives
        // Error(12, "x"), and a missing code falls back to the status. A non-object error such as
        // "bad" in a 200 answer gives Error(200, "bad").
        int code = eo != null ? eo.optInt("code", status) : status;
        String msg = eo != null ? eo.optString("message") : err != null ? err.toString() : text;
        final Error error = new Error(code, msg);
        final JSONObject errJson = json;
        main.post(new Runnable() {
          public void run() { handler.onFailure(error, errJson); }
        });
      } else {
        final JSONObject result = json;
        main.post(new Runnable() {
          public void run() { handler.onSuccess(result); }
        });
      }
    } catch (final Exception e) {
      Logger.warn(TAG, "request failed", e);
      final String raw = text;
      main.post(new Runnable() {
        public void run() { handler.onNetworkFailure(e, raw); }
      });
    }
  }

  private static String readAll(InputStream in) throws java.io.IOException
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    // Reads to the end of the stream and closes it. The bytes are decoded as UTF-8 only at the
    // end, so a multibyte character split across reads stays intact.
    for (int n; (n = in.read(b)) > 0; )
      buf.write(b, 0, n);
    in.close();
    return buf.toString("UTF-8");
  }
}
