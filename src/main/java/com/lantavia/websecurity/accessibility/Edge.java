/*
 * Gives Browser the Edge package name, URL bar ID, refresh button ID and a stop-loading string
 * resource name through overridden getters. Edge reports no progress bar: its progress ID list is
 * empty and canDetectLoading returns false. The stop content description is kept per instance and
 * starts as null.
 */
package com.lantavia.websecurity.accessibility;

import com.lantavia.websecurity.R;

public class Edge extends Browser {

  static final String APP_NAME = "Edge";
  static final String PACKAGE_NAME = "com.microsoft.emmx";
  static final int ICON_RESID = R.drawable.edge_icon;

  private static final String TAG = Edge.class.getSimpleName();

  /**
   * Empty but not null, so a loop over the returned array runs zero times rather than throwing.
   */
  private static final String[] PROGRESS_ID =
      new String[] {
      };

  private static final String[] URL_ID =
      new String[] {
          "com.microsoft.emmx:id/url_bar"
      };

  private static final String[] sStopButtonID =
      new String[] {
          "com.microsoft.emmx:id/refresh_button"
      };

  /**
   * Unlike the ":id/" entries, this names a string resource (":string/") inside Edge's own
   * package.
   */
  private static final String STOP_CD_ID = "com.microsoft.emmx:string/accessibility_btn_stop_loading";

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

  /**
   * Overridden to false, in line with the empty progress ID list above.
   */
  @Override
  protected boolean canDetectLoading() {
    return false;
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
