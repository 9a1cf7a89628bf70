/*
 * Supplies Dolphin's view resource IDs and package name to the shared Browser base class through
 * overridden getters. Each getter returns a fixed constant except the stop content description.
 * That value lives in a per-instance field, written by setStopContentDescription and read back by
 * getStopContentDescription.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

public class Dolphin extends Browser {

  static final String APP_NAME = "Dolphin";
  static final String PACKAGE_NAME = "mobi.mgeek.TunnyBrowser";
  static final int ICON_RESID = R.drawable.dolphin_icon;

  private static final String TAG = Dolphin.class.getSimpleName();

  /**
   * Each ID list is a one-element array in the full "package:id/name" form, and the getters return
   * it as is.
   */
  private static final String[] PROGRESS_ID =
      new String[] {
          "mobi.mgeek.TunnyBrowser:id/tiny_title_bar"
      };

  private static final String[] URL_ID =
      new String[] {
          "mobi.mgeek.TunnyBrowser:id/title"
      };

  private static final String[] sStopButtonID =
      new String[] {
          "mobi.mgeek.TunnyBrowser:id/refresh_stop_btn"
      };

  private static final String STOP_CD_ID = "";

  /**
   * Per-instance and null until the setter runs, unlike the static copies in Firefox, Opera and
   * Samsung.
   */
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
