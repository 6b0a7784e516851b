/*
 * A listener that does nothing: it ignores load results and never asks to override a URL.
 */
package com.ralnevan.android.jp.widget;

import com.ralnevan.android.UrlLoadListener;

public class EmptyJpWebViewListener
  implements UrlLoadListener
{
  @Override
  public void onResult(String description, String failingUrl) {}
  
  @Override
  public boolean shouldOverrideUrl(String url)
  {
    return false;
  }
}
