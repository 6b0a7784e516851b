package com.ralnevan.android.jp.widget;

import com.ralnevan.android.UrlLoadListener;

public class EmptyJpWebViewListener
  implements UrlLoadListener
{
  @Override
  public void onResult(String paramString1, String paramString2) {}
  
  @Override
  public boolean shouldOverrideUrl(String paramString)
  {
    return false;
  }
}
