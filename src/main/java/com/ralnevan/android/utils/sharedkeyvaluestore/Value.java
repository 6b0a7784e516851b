/*
 * A mutable holder for one string, the unit SharedKeyValueStore saves; subclasses override getData
 * to build that string.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

/**
 * A value of the SharedKeyValueStore: a string.
 */
public class Value {
  private String data;

  public Value() {
  }

  public Value(String data) {
    this.data = data;
  }

  /** The stored text. */
  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }

  @Override
  public String toString() {
    return "Value(" + getData() + ")";
  }
}
