/*
 * Wraps one user's JSONObject and answers each getter with a fresh lookup on every call; Field
 * names the same keys as constants.
 */
package com.ralnevan.android.social;

import org.json.JSONObject;

/**
 * A user as people.get returns it. The keys are those of User.Field; a field that was not asked
 * for reads as "", 0 or false.
 */
public class User
{

  public enum Field {
    /**
     * Each constant carries a fixed key, for example DISPLAY_NAME gives "displayName". Renaming a
     * constant leaves its key unchanged.
     */
    ID("id"), DISPLAY_NAME("displayName"), NICKNAME("nickname"), ABOUT_ME("aboutMe"), AGE("age"), BIRTHDAY("birthday"), GENDER("gender"), GRADE("grade"), HAS_APP("hasApp"), THUMBNAIL_URL("thumbnailUrl"), JOB_TYPE("jobType"), BLOOD_TYPE("bloodType"), IS_VERIFIED("isVerified"), IS_FAMOUS("isFamous");

    /**
     * Set once by the constructor and never changed.
     */
    private String key;
    Field(String key) { this.key = key; }
    public final String getKey() { return key; }
  }

  private final JSONObject data;

  /**
   * The object is kept, not copied, so later changes to it show through the getters; a null object
   * makes every getter throw.
   */
  public User(JSONObject data)
  {
    this.data = data;
  }

  /**
   * The getters spell their keys out instead of calling Field.getKey, so a key changed in Field
   * must also be changed here.
   */
  public String getId() { return data.optString("id"); }
  public String getDisplayName() { return data.optString("displayName"); }
  public String getNickname() { return data.optString("nickname"); }
  public String getAboutMe() { return data.optString("aboutMe"); }
  /**
   * Numbers use optInt, so an absent age or grade reads as 0, the same as a real 0.
   */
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
