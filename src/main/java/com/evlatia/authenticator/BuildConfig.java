package com.evlatia.authenticator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evlatia.otp.authenticator";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "otp";
  public static final int VERSION_CODE = 10008116;
  public static final String VERSION_NAME = "1.0.8116-otp";
}
