package com.ralnevan.android.social;

public enum User$Field {
  /**
   * Each constant carries a fixed key, for example DISPLAY_NAME gives "displayName". Renaming a
   * constant leaves its key unchanged.
   */
  ID("id"), DISPLAY_NAME("displayName"), NICKNAME("nickname"), ABOUT_ME("aboutMe"), AGE("age"), BIRTHDAY("birthday"), GENDER("gender"), GRADE("grade"), HAS_APP("hasApp"), THUMBNAIL_URL("thumbnailUrl"), JOB_TYPE("jobType"), BLOOD_TYPE("bloodType"), IS_VERIFIED("isVerified"), IS_FAMOUS("isFamous");

  private String key;
  User$Field(String key) { this.key = key; }
  public final String getKey() { return key; }
}
