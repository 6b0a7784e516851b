/*
 * Holds one process-wide translation table; every lookup name runs through localize, which asks
 * the subclass's translate and falls back to the key when that answer is null.
 */
package com.ralnevan.android.utils;

/**
 * The region's text table. Platform installs one with setStrings; get, localize and getText look a
 * key up in it and give the key itself when the table has no entry.
 */
public abstract class LocalText
{
  private static LocalText strings = null;

  protected LocalText()
  {
  }

  public static void setStrings(LocalText table)
  {
    // A new table affects all later lookups at once; passing null makes lookups throw again.
    strings = table;
  }

  /**
   * Throws IllegalStateException until setStrings has run.
   */
  public static String localize(String key)
  {
    if (strings == null)
      throw new IllegalStateException("LocalText is not set yet.");
    String text = strings.translate(key);
    return text == null ? key : text;
  }

  public static String get(String key)
  {
    return localize(key);
  }

  public static String getText(String key)
  {
    return localize(key);
  }

  protected abstract String translate(String key);
}
