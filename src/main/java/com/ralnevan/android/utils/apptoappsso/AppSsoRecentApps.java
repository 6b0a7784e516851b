/*
 * Keeps a most-recent-first list of package names as one comma-joined preference string;
 * addRecentApp reads the list, moves the package to the front and writes the whole list back.
 */
package com.ralnevan.android.utils.apptoappsso;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralnevan.android.ActivityStateManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The packages that saved a remember-me token, most recent first, kept in the primary activity's
 * SharedPreferences.
 */
public class AppSsoRecentApps {
  private static final String KEY = "recent_apps";

  private static SharedPreferences prefs() {
    return ActivityStateManager.getInstance().getPrimaryActivity().getApplicationContext()
        .getSharedPreferences("ralnevan_app_sso", Context.MODE_PRIVATE);
  }

  /** A new list the caller may change. */
  public List getRecentApps() {
    String stored = prefs().getString(KEY, "");
    ArrayList list = new ArrayList();
    // An empty stored string means no apps, because splitting it would give one empty name.
    if (stored.length() > 0)
      list.addAll(Arrays.asList(stored.split(",")));
    return list;
  }

  /** Puts the package first in the list. */
  public void addRecentApp(String packageName) {
    List list = getRecentApps();
    // Removing first keeps each package only once; [a,b,c] with b added becomes [b,a,c].
    list.remove(packageName);
    list.add(0, packageName);
    prefs().edit().putString(KEY, TextUtils.join(",", list)).commit();
  }
}
