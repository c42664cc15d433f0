package com.valteza.fzdianda;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.valteza.fzdianda";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "1.0.31";
  // Fields from build type: debug
  public static final String HTTP_BASE = System.getProperty("fzdianda.host", "http://school.example");
}
