/*
 * Hashes text into a 40-character lower-case hex SHA-1 string.
 */
package com.ralnevan.android.utils;

import java.security.MessageDigest;

/**
 * Digests for ids sent to the server.
 */
public final class HashUtils
{
  /** The lower-case hex SHA-1 of the UTF-8 bytes of text. */
  public static String hash(String text)
  {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
      StringBuilder hex = new StringBuilder();
      // Each byte is masked to 0..255 and padded to two digits, so -1 gives ff and 10 gives 0a.
      for (byte b : digest)
        hex.append(String.format("%02x", b & 0xff));
      return hex.toString();
    } catch (Exception e) {
      // SHA-1 and UTF-8 are always present.
      throw new IllegalStateException(e);
    }
  }
}
