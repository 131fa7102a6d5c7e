package com.melnevio.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.melnevio.app";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 6;

  public static final String VERSION_NAME = "1.5";

  /**
   * Absolute base of the Melnevio API origin, without a trailing slash.
   */
  public static final String MELNEVIO_API_BASE = "https://api.melnevio.example";

  public static final boolean MELNEVIO_PUSH_ACTIONS_ENABLED = true;

}
