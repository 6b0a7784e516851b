/*
 * Wraps one score entry and reads each field from it on every call.
 */
package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
 * One user's score as scores.get/scores.update return it: "userId", "value", "displayValue",
 * "rank". Absent keys read as "" or 0.
 */
public class LeaderboardTopScore
{
  private final JSONObject data;

  public LeaderboardTopScore(JSONObject data)
  {
    this.data = data;
  }

  public String getUserId() { return data.optString("userId"); }
  /**
   * Falls back to 0.0 rather than NaN. displayValue is a separate string, so neither is derived
   * from the other.
   */
  public double getValue() { return data.optDouble("value", 0); }
  public String getDisplayValue() { return data.optString("displayValue"); }
  public int getRank() { return data.optInt("rank"); }
}
