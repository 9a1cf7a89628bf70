/*
 * Supplies Browser with the Samsung Internet package name and with ID lists holding two entries
 * each. In each list the first ID carries an "sbrowser_" prefix and the second does not, for
 * example sbrowser_toolbar_progress and toolbar_progress. The stop slot points at delete-URL
 * buttons. The stop-loading ID is a tooltip string resource. The stop content description is
 * static, starts as "Stop", and is shared across instances.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

class Samsung extends Browser {

  static final String APP_NAME = "Samsung Internet";
  static final int ICON_RESID = R.drawable.samsung_internet;

  static final String PACKAGE_NAME = "com.sec.android.app.sbrowser";

  private static final String TAG = Samsung.class.getSimpleName();

  private static final String[] PROGRESS_ID =
      new String[] {
          "com.sec.android.app.sbrowser:id/sbrowser_toolbar_progress",
          "com.sec.android.app.sbrowser:id/toolbar_progress",
      };

  private static final String[] URL_ID =
      new String[] {
          "com.sec.android.app.sbrowser:id/sbrowser_url_bar",
          "com.sec.android.app.sbrowser:id/location_bar_edit_text"
      };

  /**
   * Both entries point at delete-URL views, not views named stop.
   */
  private static final String[] STOP_BUTTON_ID =
      new String[] {
          "com.sec.android.app.sbrowser:id/sbrowser_toolbar_deleteurl",
          "com.sec.android.app.sbrowser:id/toolbar_delete_url",
      };

  /**
   * A ":string/" resource in Samsung's package, in the same form as the Edge and HTC entries.
   */
  private static final String STOP_CD_ID = "com.sec.android.app.sbrowser:string/tooltip_stop_button";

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
    // Static write, visible to every Samsung instance.
    Samsung.stopContentDescription = stopContentDescription;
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
