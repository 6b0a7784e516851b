package com.ralnevan.android.jp.widget;

public abstract interface JpWebViewCallback
{
  public abstract void onComplete();
}
