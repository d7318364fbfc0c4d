package com.evlatia.authenticator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * The permission name starts with the same string as APPLICATION_ID in BuildConfig.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.evlatia.otp.authenticator.permission.C2D_MESSAGE";
  }
}
