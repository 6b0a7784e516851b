package com.ralnevan.android.social;

import org.json.JSONObject;

/**
 * A user as people.get returns it. The keys are those of User$Field; a field that was not asked
 * for reads as "", 0 or false.
 */
public class User
{
  private final JSONObject data;

  public User(JSONObject data)
  {
    this.data = data;
  }

  public String getId() { return data.optString("id"); }
  public String getDisplayName() { return data.optString("displayName"); }
  public String getNickname() { return data.optString("nickname"); }
  public String getAboutMe() { return data.optString("aboutMe"); }
  public int getAge() { return data.optInt("age"); }
  public String getBirthday() { return data.optString("birthday"); }
  public String getGender() { return data.optString("gender"); }
  public int getGrade() { return data.optInt("grade"); }
  public boolean hasApp() { return data.optBoolean("hasApp"); }
  public String getThumbnailUrl() { return data.optString("thumbnailUrl"); }
  public String getJobType() { return data.optString("jobType"); }
  public String getBloodType() { return data.optString("bloodType"); }
  public boolean isVerified() { return data.optBoolean("isVerified"); }
  public boolean isFamous() { return data.optBoolean("isFamous"); }
}
