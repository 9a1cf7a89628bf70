/*
 * Supplies Opera's package name and one ID each for the progress bar, URL field and stop control
 * to Browser. These come back through the overridden getters. The stop content description is a
 * static field shared by every Opera instance. It starts as "Stop" and is overwritten for all
 * instances by the setter.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

class Opera extends Browser {

  static final String APP_NAME = "Opera";
  static final int ICON_RESID = R.drawable.opera_icon;

  static final String PACKAGE_NAME = "com.opera.browser";

  private static final String TAG = Opera.class.getSimpleName();

  private static final String[] PROGRESS_ID =
      new String[] {
          "com.opera.browser:id/progress_bar"
      };

  private static final String[] URL_ID =
      new String[] {
          "com.opera.browser:id/url_field"
      };

  /**
   * The stop slot uses a view named right_state_button.
   */
  private static final String[] STOP_BUTTON_ID =
      new String[] {
          "com.opera.browser:id/right_state_button"
      };

  private static final String STOP_CD_ID = "";

  /**
   * Kept separate from OperaMini's static field, so setting one leaves the other unchanged.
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
    // Class-qualified because the field is static and the parameter shadows it.
    Opera.stopContentDescription = stopContentDescription;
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
