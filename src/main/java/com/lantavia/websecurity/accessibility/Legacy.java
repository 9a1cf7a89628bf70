/*
 * Describes the platform browser package com.android.browser to Browser: one progress ID, one URL
 * ID, one stop button ID and a stop-loading ID. ICON_RESID is -1 instead of a drawable. The stop
 * content description is static, starts as "Stop page load", and is shared by all Legacy instances
 * through the getter and setter.
 */
package com.lantavia.websecurity.accessibility;

class Legacy extends Browser {

  static final String APP_NAME = "Internet";
  static final int ICON_RESID = -1;

  static final String PACKAGE_NAME = "com.android.browser";

  private static final String TAG = Legacy.class.getSimpleName();

  private static final String[] PROGRESS_ID =
      new String[] {
          "com.android.browser:id/progress"
      };

  private static final String[] URL_ID =
      new String[] {
          "com.android.browser:id/url"
      };

  private static final String[] STOP_BUTTON_ID =
      new String[] {
          "com.android.browser:id/stop"
      };

  /**
   * Has no package name before ":id/", unlike the full IDs in the arrays above.
   */
  private static final String STOP_CD_ID=":id/accessibility_button_stop";
  /**
   * Static, so a value set through any instance replaces it for all of them.
   */
  private static String stopContentDescription = "Stop page load";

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
    Legacy.stopContentDescription = stopContentDescription;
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
