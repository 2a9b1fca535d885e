package com.xd.t3.global;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.xd.t3.global";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2337370;
  public static final String VERSION_NAME = "1.42.2337370";
}
