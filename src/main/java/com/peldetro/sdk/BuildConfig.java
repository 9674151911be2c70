package com.peldetro.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean ADS_CLOG_OPEN=Boolean.parseBoolean("true");
  public static final boolean ADS_BUILD_MITGR=Boolean.parseBoolean("true");
  public static final boolean ADS_BUILD_DOMESTIC=Boolean.parseBoolean("false");
  public static final boolean ADS_RELEASE_LOG=Boolean.parseBoolean("true");
  public static final boolean ADS_DEV_LOG=Boolean.parseBoolean("false");
  public static final int ADS_LOG_TAG_VER = 0;
  public static final boolean ADS_AUTO_LOAD=Boolean.parseBoolean("true");
  public static final boolean MONITOR_CONFIG_AFFNAME=Boolean.parseBoolean("true");
  public static final boolean ADINFOUPLOAD=Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.peldetro.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cocoslua";
  public static final int VERSION_CODE = 3102;
  public static final String VERSION_NAME = "3102.3";
}
