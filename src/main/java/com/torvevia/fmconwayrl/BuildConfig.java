package com.torvevia.fmconwayrl;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torvevia.fmconwayrl.test";
  public static final String BUILD_TYPE = "apptest";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.15";
}
