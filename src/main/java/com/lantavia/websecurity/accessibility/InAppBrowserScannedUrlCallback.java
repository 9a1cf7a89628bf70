/*
 * Turns URL scan results into actions on one Browser, run on the main thread. Each listener
 * callback posts an empty message whose code picks the action. The handler then calls
 * closeMiniBrowser for an infected URL and recycleCloseButton for a clean one. The URL argument is
 * not passed on.
 */
package com.lantavia.websecurity.accessibility;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lantavia.websecurity.IScannedUrlListener;

@Deprecated
class InAppBrowserScannedUrlCallback implements IScannedUrlListener {
  private static final int INFECTED = 0;
  private static final int CLEAN = 1;

  private final Browser mBrowser;
  private Handler mHandler;

  /**
   * Returning false lets Handler also run its own handleMessage after this callback; any unknown
   * code is ignored.
   */
  private Handler.Callback mCallback = new Handler.Callback() {
    @Override
    public boolean handleMessage(Message message) {
      switch (message.what) {
        case INFECTED:
          mBrowser.closeMiniBrowser();
          break;

        case CLEAN:
          mBrowser.recycleCloseButton();
          break;

        default:
      }
      return false;
    }
  };

  InAppBrowserScannedUrlCallback(Browser browser) {
    mBrowser = browser;
    // Bound to the main looper, so Browser calls happen on the UI thread whichever thread reports
    // the scan result.
    mHandler = new Handler(Looper.getMainLooper(), mCallback);
  }

  @Override
  public void onDetectInfectedUrl(String url) {
    // need to close the browser
    mHandler.sendEmptyMessage(INFECTED);
  }

  @Override
  public void onCleanUrl(String url) {
    mHandler.sendEmptyMessage(CLEAN);
  }
}
