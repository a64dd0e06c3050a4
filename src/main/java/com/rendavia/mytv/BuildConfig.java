package com.rendavia.mytv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
