/*
 * Build constants for the SDK; DeviceMaster reads VERSION_CODE for getApiVersionCode.
 */
package com.evretec.smartposapi;

public final class SdkBuildInfo {
  public static final String APPLICATION_ID = "com.evretec.smartposapi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.1";
  public static final boolean DEBUG = false;
}
