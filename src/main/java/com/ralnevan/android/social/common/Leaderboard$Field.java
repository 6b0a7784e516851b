package com.ralnevan.android.social.common;

public enum Leaderboard$Field {
  /**
   * FORMAT and PRECISION map to "scoreFormat" and "scorePrecision", so some constant names and
   * keys differ.
   */
  ID("id"), APP_ID("appId"), TITLE("title"), FORMAT("scoreFormat"), PRECISION("scorePrecision"), ICON_URL("iconUrl"), ALLOW_LOWER_SCORE("allowLowerScore"), REVERSE("reverse"), DEFAULT_SCORE("defaultScore"), ARCHIVED("archived"), PUBLISHED("published"), UPDATED("updated"), USER_ID("userId"), VALUE("value"), DISPLAY_VALUE("displayValue"), RANK("rank");

  private String key;
  Leaderboard$Field(String key) { this.key = key; }
  public final String getKey() { return key; }
}
