package com.calnenex.linglong;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calnenex.linglong";
  public static final String BUILD_TYPE = "release";
  public static final boolean PAYMENTS_ENABLED = true;
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "0.1.1";
}
