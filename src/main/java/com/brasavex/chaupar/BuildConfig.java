package com.brasavex.chaupar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.brasavex.parchisi.star";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "parchisi";
  public static final int VERSION_CODE = 471;
  public static final String VERSION_NAME = "1.289.1";
}
