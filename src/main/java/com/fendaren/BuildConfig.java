package com.fendaren;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fendaren";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3145760;
  public static final String VERSION_NAME = "1.0.30";
}
