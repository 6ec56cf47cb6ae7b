package com.lanvoza;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanvoza";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 265;
  public static final String VERSION_NAME = "1.42.1";
}
