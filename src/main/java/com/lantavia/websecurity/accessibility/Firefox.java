/*
 * Supplies Firefox's package name and view IDs to Browser, with two candidate progress IDs and one
 * ID each for the URL title and stop button. The stop content description is static, so every
 * Firefox instance shares one value. It starts as "Stop" and is replaced for all instances
 * whenever any instance calls the setter.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

public class Firefox extends Browser {

  static final String APP_NAME = "Firefox";
  static final int ICON_RESID = R.drawable.firefox_icon;

  public static final String PACKAGE_NAME = "org.mozilla.firefox";

  private static final String TAG = Firefox.class.getSimpleName();

  /**
   * Two entries, so the returned array carries both the "progress" and the "page_progress" IDs.
   */
  private static final String[] PROGRESS_ID =
      new String[] {
          "org.mozilla.firefox:id/progress",
          "org.mozilla.firefox:id/page_progress"
      };

  private static final String[] URL_ID = {"org.mozilla.firefox:id/url_bar_title"};

  private static final String[] STOP_BUTTON_ID = {"org.mozilla.firefox:id/stop"};

  private static final String STOP_CD_ID = "";

  /**
   * Static and shared; a set on one instance is what every other instance then reads.
   */
  private static String stopContentDescription = "Stop";

  @Override
  protected String[] getProgressBarId() {
    return PROGRESS_ID;
  }

  @Override
  protected String[] getUrlBarId() {
    return URL_ID;
  }

  @Override
  protected String[] getStopButtonId() {
    return STOP_BUTTON_ID;
  }

  @Override
  protected String getTag() {
    return TAG;
  }

  @Override
  protected String getStopContentDescription() {
    return stopContentDescription;
  }

  @Override
  protected void setStopContentDescription(String stopContentDescription) {
    // Qualified with the class name because the field is static and the parameter shadows it.
    Firefox.stopContentDescription = stopContentDescription;
  }

  @Override
  public String getPackageName() {
    return PACKAGE_NAME;
  }

  @Override
  protected String getStopLoadingId() {
    return STOP_CD_ID;
  }
}
