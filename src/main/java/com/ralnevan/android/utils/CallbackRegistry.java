/*
 * A lazily created registry shared by the process: push stores a callback under a new ticket, get
 * reads it, and pop reads and removes it.
 */
package com.ralnevan.android.utils;

import java.util.HashMap;

/**
 * Holds callbacks under tickets. A ticket is an int; its string form is the key for get and pop.
 */
public final class CallbackRegistry
{
  private static CallbackRegistry instance = null;
  private final HashMap<String, Object> callbacks = new HashMap<String, Object>();
  /**
   * Starts at 1, so 0 is never issued; the first push returns 1 and the second returns 2.
   */
  private int nextTicket = 1;

  public static synchronized CallbackRegistry getInstance()
  {
    if (instance == null)
      instance = new CallbackRegistry();
    return instance;
  }

  /** Stores the callback and returns its ticket. */
  public synchronized int push(Object callback)
  {
    int ticket = nextTicket++;
    // Stored under String.valueOf, so a caller holding ticket 7 must pass "7" to get or pop.
    callbacks.put(String.valueOf(ticket), callback);
    return ticket;
  }

  /** The callback of the ticket, or null; it stays stored. */
  public synchronized Object get(String ticket)
  {
    return callbacks.get(ticket);
  }

  /** Removes and returns the callback of the ticket, or null. */
  public synchronized Object pop(String ticket)
  {
    return callbacks.remove(ticket);
  }
}
