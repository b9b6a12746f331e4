package com.eldabex.familyapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.customer.familyapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String FLAVOR = "production";
  public static final String APP_ENVIRONMENT = "production";
  public static final String BASE_HOST = System.getProperty("familyapp.apiBaseUrl", "https://api.familyapp.example");
  public static final boolean PUSH_ENABLED = true;
}
