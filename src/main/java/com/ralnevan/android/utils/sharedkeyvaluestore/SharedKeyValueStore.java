/*
 * Each get, put and remove opens the same private preference file afresh and commits
 * synchronously; getRemote opens that file name inside other packages' contexts and stops at the
 * first one that holds the key.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.ralnevan.android.utils.Logger;

import java.util.Iterator;
import java.util.List;

/**
 * A key/value store kept in the app's SharedPreferences. Other apps that share the user id and
 * signature of this one can read it with getRemote.
 */
public class SharedKeyValueStore {
  private static final String PREFS = "ralnevan_shared_kvs";
  private final Context context;

  /** Told the value found by getRemote, or null. */
  public interface ValueCallback2 {
    void onValue(Value value);
  }

  public SharedKeyValueStore(Context context) {
    this.context = context;
  }

  /**
   * Only the text is stored, so any Value subclass comes back as a plain Value; a Token must be
   * rebuilt with Token.fromValue.
   */
  private static Value read(Context context, String key) {
    String data = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    return data == null ? null : new Value(data);
  }

  /** The value of the key, or null. */
  public Value get(String key) {
    return read(context, key);
  }

  public void put(String key, Value value) {
    // A null value throws here, while a Value with null data removes the key, since putString with
    // null acts as remove.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value.getData()).commit();
  }

  public void remove(String key) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(key).commit();
  }

  /**
   * Asks the stores of the given packages in order and tells the callback the first value found,
   * or null. A package that is missing or cannot be read is skipped.
   */
  public void getRemote(String key, List packageNames, ValueCallback2 callback) {
    Value found = null;
    // The loop stops at the first package whose store has the key; a package without it leaves
    // found null, and the search goes on.
    for (Iterator it = packageNames.iterator(); it.hasNext() && found == null;) {
      String packageName = (String) it.next();
      try {
        found = read(context.createPackageContext(packageName, 0), key);
      } catch (PackageManager.NameNotFoundException e) {
        Logger.debug("SharedKeyValueStore", "not installed: " + packageName);
      } catch (RuntimeException e) {
        Logger.debug("SharedKeyValueStore", "cannot read the store of " + packageName);
      }
    }
    // The callback runs on the calling thread, before getRemote returns, and it is also called
    // when nothing was found.
    callback.onValue(found);
  }
}
