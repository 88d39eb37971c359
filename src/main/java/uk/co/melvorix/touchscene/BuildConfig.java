package uk.co.melvorix.touchscene;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uk.co.melvorix.touchscene";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.0";
  public static final int VERSION_CODE = 27;
  public static final Date BUILD_TIME = new Date(1768499136954L);
}
