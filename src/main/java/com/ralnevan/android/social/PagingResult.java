/*
 * Filled by setFromResponseJson from a response body, then read through the getters.
 */
package com.ralnevan.android.social;

import org.json.JSONObject;

/**
 * The page a list answer holds, read from its top-level "startIndex", "itemsPerPage" and
 * "totalResults" (0 when absent).
 */
public class PagingResult
{
  private int startIndex;
  private int itemsPerPage;
  private int totalResults;

  public PagingResult()
  {
  }

  public void setFromResponseJson(JSONObject body)
  {
    // Each call overwrites all three values, so a reused instance holds only the latest page. A
    // missing or non-numeric value becomes 0.
    startIndex = body.optInt("startIndex");
    itemsPerPage = body.optInt("itemsPerPage");
    totalResults = body.optInt("totalResults");
  }

  public int getStartIndex() { return startIndex; }
  public int getItemsPerPage() { return itemsPerPage; }
  public int getTotalResults() { return totalResults; }
}
