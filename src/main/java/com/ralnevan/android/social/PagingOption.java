/*
 * Two public ints, set directly or by the constructor; the no-argument form leaves both at 0.
 */
package com.ralnevan.android.social;

/**
 * The page a list call asks for: sent as "startIndex" (start) and "count".
 */
public class PagingOption
{
  public int start;
  public int count;

  public PagingOption()
  {
  }

  public PagingOption(int start, int count)
  {
    this.start = start;
    this.count = count;
  }
}
