/*
 * Supplies Browser with the package name and the progress, title and inner-button IDs of the HTC
 * Sense browser. It also gives a string resource name as the stop-loading ID. ICON_RESID is -1
 * rather than a drawable reference, and the file imports no R class. The stop content description
 * is per instance and starts as "Stop page load".
 */
package com.lantavia.websecurity.accessibility;

class Htc extends Browser {

  static final String APP_NAME = "Htc";
  static final int ICON_RESID = -1;

  static final String PACKAGE_NAME = "com.htc.sense.browser";

  private static final String TAG = Htc.class.getSimpleName();

  private static final String[] PROGRESS_ID =
      new String[] {
          "com.htc.sense.browser:id/progress"
      };

  private static final String[] URL_ID =
      new String[] {
          "com.htc.sense.browser:id/title",
      };

  /**
   * The stop slot points at a view named inner_btn rather than one named stop.
   */
  private static final String[] sStopButtonID =
      new String[] {"com.htc.sense.browser:id/inner_btn"};

  /**
   * A string resource (":string/") in the HTC package, the same form Edge uses.
   */
  private static final String STOP_CD_ID="com.htc.sense.browser:string/accessibility_btn_stop_loading";
  /**
   * Instance field, so a set on one Htc object does not reach another.
   */
  private String stopContentDescription = "Stop page load";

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
    return sStopButtonID;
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
    this.stopContentDescription = stopContentDescription;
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
