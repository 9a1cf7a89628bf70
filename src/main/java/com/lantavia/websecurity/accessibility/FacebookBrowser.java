/*
 * Describes the in-app browser page of the Facebook app for Browser. It points at the progress
 * bar, uses the subtitle text as the URL source and the close button as the stop button, and gives
 * a title text view as the stop-loading ID. isAppSpecificBrowser returns true. The class is
 * deprecated and package-private.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

@Deprecated
class FacebookBrowser extends Browser {

  static final String APP_NAME = "Facebook";
  static final int ICON_RESID = R.drawable.facebook_app_icon;

  static final String PACKAGE_NAME = "com.facebook.katana";

  private static final String TAG = FacebookBrowser.class.getSimpleName();

  /**
   * Package and activity class joined by a slash, in the component-name form.
   */
  static final String FULL_PATH =
      "com.facebook.katana/com.facebook.browser.lite.BrowserLiteActivity";

  private static final String[] PROGRESS_ID =
      new String[] {
          "com.facebook.katana:id/progress_bar",
      };

  /**
   * The URL and stop entries point at a subtitle text view and a close button, not a URL field or
   * a stop control.
   */
  private static final String[] URL_ID =
      new String[] {"com.facebook.katana:id/text_subtitle"};

  private static final String[] sStopButtonID =
      new String[] {"com.facebook.katana:id/close_button"};

  /**
   * A view ID (":id/"), not a string resource like Edge's entry.
   */
  private static final String STOP_CD_ID =
      "com.facebook.katana:id/text_title";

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
   * True here and in FacebookMessengerBrowser; the other browser classes shown keep the base
   * implementation.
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
