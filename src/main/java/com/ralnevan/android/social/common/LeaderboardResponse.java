/*
 * Wraps one leaderboard JSONObject. Each getter does a fresh opt lookup, so nothing is parsed or
 * checked up front.
 */
package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
 * One leaderboard as leaderboards.get returns it; the keys are those of Leaderboard.Field. Absent
 * keys read as "", 0 or false, so getId() is never null.
 */
public class LeaderboardResponse
{
  private final JSONObject data;

  public LeaderboardResponse(JSONObject data)
  {
    this.data = data;
  }

  /**
   * The keys are written out here rather than taken from Leaderboard.Field, so both must change
   * together.
   */
  public String getId() { return data.optString("id"); }
  public String getAppId() { return data.optString("appId"); }
  public String getTitle() { return data.optString("title"); }
  public String getScoreFormat() { return data.optString("scoreFormat"); }
  public int getScorePrecision() { return data.optInt("scorePrecision"); }
  public String getIconUrl() { return data.optString("iconUrl"); }
  public boolean isAllowLowerScore() { return data.optBoolean("allowLowerScore"); }
  public boolean isReverse() { return data.optBoolean("reverse"); }
  /**
   * The explicit 0 fallback makes an absent or non-numeric defaultScore read as 0.0 instead of
   * NaN.
   */
  public double getDefaultScore() { return data.optDouble("defaultScore", 0); }
  public boolean isArchived() { return data.optBoolean("archived"); }
  public boolean isPublished() { return data.optBoolean("published"); }
  /**
   * Returned as the raw string; no date parsing happens here.
   */
  public String getUpdated() { return data.optString("updated"); }
}
