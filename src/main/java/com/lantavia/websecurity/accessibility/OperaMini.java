/*
 * Supplies Browser with the Opera Mini package name and with ID lists that each hold two entries.
 * The first entry of each list is under com.opera.android and the second under
 * com.opera.mini.native, so the lists pair up by position. The stop content description is static
 * and shared by all OperaMini instances, starting as "Stop". PACKAGE_NAME is public and readable
 * from outside the package.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

public class OperaMini extends Browser {

  static final String APP_NAME = "Opera Mini";
  static final int ICON_RESID = R.drawable.opera_mini_icon;

  public static final String PACKAGE_NAME = "com.opera.mini.native";

  private static final String TAG = Opera.class.getSimpleName();

  /**
   * Entry 0 uses the com.opera.android package and entry 1 the com.opera.mini.native package;
   * URL_ID and STOP_BUTTON_ID keep the same order.
   */
  private static final String[] PROGRESS_ID =
      new String[] {
          "com.opera.android:id/progress_bar",
          "com.opera.mini.native:id/progress_bar",
      };

  private static final String[] URL_ID =
      new String[] {
          "com.opera.android:id/url_field",
          "com.opera.mini.native:id/url_field"
      };

  /**
   * The two stop IDs differ by name as well as package: mode_button versus
   * omni_bar_right_container.
   */
  private static final String[] STOP_BUTTON_ID =
      new String[] {
          "com.opera.android:id/mode_button",
          "com.opera.mini.native:id/omni_bar_right_container"
      };

  private static final String STOP_CD_ID = "";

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
    // Writes the static field, so the change is seen by every OperaMini instance.
    OperaMini.stopContentDescription = stopContentDescription;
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
