package ru.brinero.neirobit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.brinero.neirobit";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30401;
  public static final String VERSION_NAME = "3.4.1";
}
