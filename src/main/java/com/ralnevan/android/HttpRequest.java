/*
 * execute() starts a new thread that sends a GET to url, with the User-Agent header when one is
 * set, through the shared DefaultHttpClient and context, and lets parser turn the response into a
 * string. Exactly one of onSuccess or onFailure then runs on the main thread. Because client and
 * context are fields, any state they keep, such as cookies, carries over between calls on the same
 * object.
 */
package com.ralnevan.android;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.utils.Logger;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * One GET request run off the main thread with its own client and context (cookies can be put
 * in either); the result is told on the main thread.
 */
public class HttpRequest {
  private final DefaultHttpClient client = new DefaultHttpClient();
  private final BasicHttpContext context = new BasicHttpContext();
  private String url;
  private String userAgent;

  public void setUrl(String url) {
    this.url = url;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public HttpContext getHttpContext() {
    return context;
  }

  /** The client of this request; the same one on every call. */
  public DefaultHttpClient getHttpClient() {
    return client;
  }

  public void execute(final ResponseParser parser, final TextResponseHandler handler) {
    final Handler main = new Handler(Looper.getMainLooper());
    new Thread(new Runnable() {
      @Override
      public void run() {
        String body = null;
        Throwable error = null;
        try {
          // url and userAgent are read here on the worker thread, at the moment it runs.
          HttpGet get = new HttpGet(url);
          if (userAgent != null)
            get.setHeader("User-Agent", userAgent);
          // Any exception from sending or from the parser goes to onFailure; on success the
          // parser's string is passed on, and it may be null.
          body = client.execute(get, parser, context);
        } catch (Exception e) {
          Logger.warn("HttpRequest", "request failed: " + url, e);
          error = e;
        }
        final String result = body;
        final Throwable failure = error;
        main.post(new Runnable() {
          @Override
          public void run() {
            if (failure != null)
              handler.onFailure(failure);
            else
              handler.onSuccess(result);
          }
        });
      }
    }).start();
  }
}
