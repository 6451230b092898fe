package com.cyravan.termitchat;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.cyravan.termitchat";
  public static final String BUILD_TYPE = "release";
  /** Адрес сервера, с которым работает приложение. */
  public static final String API_BASE = "https://app.messenger.example";
  public static final String VERSION_NAME = "0.9.6";
  public static final int VERSION_CODE = 11;
  public static final boolean DEBUG = false;
}
