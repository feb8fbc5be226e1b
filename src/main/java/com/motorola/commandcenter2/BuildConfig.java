package com.motorola.commandcenter2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.motorola.timeweatherwidget2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "row";
  public static final int VERSION_CODE = 10201;
  public static final String VERSION_NAME = "1.02.01";
  public static final int WIDGET_TYPE = 2;
}
