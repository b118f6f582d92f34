package com.Eldania.SolaroControl;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  // Fields from default config.
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.eldania.solarocontrol";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "release_";
  public static final int VERSION_CODE = 44;
  public static final String VERSION_NAME = "4.9.0";
}
