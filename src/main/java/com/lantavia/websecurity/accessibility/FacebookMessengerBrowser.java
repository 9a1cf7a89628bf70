/*
 * Mirrors FacebookBrowser for the Messenger app's in-app browser page, with every ID moved into
 * the com.facebook.orca package. Browser reads the progress bar, subtitle text, close button and
 * title text IDs through the getters. isAppSpecificBrowser is overridden to true. The stop content
 * description is stored per instance and starts as null.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

@Deprecated
class FacebookMessengerBrowser extends Browser {

  static final String APP_NAME = "Messenger";
  static final int ICON_RESID = R.drawable.facebook_messenger_icon;

  static final String PACKAGE_NAME = "com.facebook.orca";

  private static final String TAG = FacebookMessengerBrowser.class.getSimpleName();

  /**
   * Package and activity class joined by a slash; the activity class path matches the one in
   * FacebookBrowser.FULL_PATH.
   */
  static final String FULL_PATH =
      "com.facebook.orca/com.facebook.browser.lite.BrowserLiteActivity";

  private static final String[] PROGRESS_ID =
      new String[] {
          "com.facebook.orca:id/progress_bar",
      };

  /**
   * The URL text comes from the subtitle view, and the close button stands in the stop-button
   * slot.
   */
  private static final String[] URL_ID =
      new String[] {"com.facebook.orca:id/text_subtitle"};

  private static final String[] sStopButtonID =
      new String[] {"com.facebook.orca:id/close_button"};

  /**
   * A view ID in Messenger's package, not a string resource.
   */
  private static final String STOP_CD_ID =
      "com.facebook.orca:id/text_title";

  private String stopContentDescription;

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

  /**
   * True, matching FacebookBrowser.
   */
  @Override
  protected boolean isAppSpecificBrowser() {
    return true;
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
