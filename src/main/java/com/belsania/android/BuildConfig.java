package com.belsania.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.panelcut";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.0.0";
  public static final String API_URL = "";
  public static final String API_SECRET = "";
  public static final String BACKEND_URL = "https://cutapi.panelcut.example";
}
