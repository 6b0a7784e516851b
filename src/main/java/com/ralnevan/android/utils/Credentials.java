/*
 * A plain mutable holder of six strings. The copy constructor duplicates another instance field by
 * field, so later setter calls on either leave the other unchanged. Email and password can be set
 * but not read back through this class.
 */
package com.ralnevan.android.utils;

/**
 * The session's OAuth credentials: consumer key and secret, access token and its secret (the
 * "extension token"), and the login e-mail and password.
 */
public class Credentials
{
  private String email;
  private String password;
  private String token;
  private String tokenSecret;
  private String consumerKey;
  private String consumerSecret;

  public Credentials()
  {
  }

  /**
   * Strings are immutable, so copying the references gives an independent copy; a null other
   * throws.
   */
  public Credentials(Credentials other)
  {
    this.email = other.email;
    this.password = other.password;
    this.token = other.token;
    this.tokenSecret = other.tokenSecret;
    this.consumerKey = other.consumerKey;
    this.consumerSecret = other.consumerSecret;
  }

  public void setEmail(String email) { this.email = email; }
  public void setPassword(String password) { this.password = password; }
  public String getToken() { return this.token; }
  public void setToken(String token) { this.token = token; }
  public String getTokenSecret() { return this.tokenSecret; }
  /**
   * The value stored here is what getTokenSecret returns.
   */
  public void setExtensionToken(String tokenSecret) { this.tokenSecret = tokenSecret; }
  public String getConsumerKey() { return this.consumerKey; }
  public void setConsumerKey(String consumerKey) { this.consumerKey = consumerKey; }
  public String getConsumerSecret() { return this.consumerSecret; }
  public void setConsumerSecret(String consumerSecret) { this.consumerSecret = consumerSecret; }
}
