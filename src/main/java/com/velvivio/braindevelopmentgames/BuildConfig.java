package com.velvivio.braindevelopmentgames;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
