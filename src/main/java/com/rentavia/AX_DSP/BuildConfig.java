package com.rentavia.AX_DSP;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rentavia.ST_DSP_X";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ST_DSP_X";
  public static final int VERSION_CODE = 101;
  public static final String VERSION_NAME = "1_1";
  public static final int COMPILE_SDK_VERSION = 31;
  public static final long TIMESTAMP = 1684332596917L;
}
