/*
 * Apache HttpClient response handler that yields the body decoded as UTF-8, or "" when there is no
 * entity.
 */
package com.ralnevan.android;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Turns an HTTP response into its body text; a status outside 2xx is an error.
 */
public class ResponseParser implements ResponseHandler<String> {
  @Override
  public String handleResponse(HttpResponse response) throws IOException {
    int status = response.getStatusLine().getStatusCode();
    // The body is read before the status check so a failure carries it: a 404 with reason "Not
    // Found" and body "x" throws HttpResponseException(404, "Not Found: x").
    String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
    if (status < 200 || status >= 300)
      throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase() + ": " + body);
    return body;
  }
}
