package com.lantavia.scanner;

import java.util.ArrayList;

/**
 * Callback of the scan calls, called on the scan's background thread.
 */
public interface IResponseScan {
    /**
     * actionType: 1 listing, 2 scanning path (a package name, or a file path starting with "/"),
     * 3 asking the cloud; progress: percent done, -1024 once the scan has ended.
     */
    void ResponseScanInProgress(int actionType, String path, int progress);

    void ResponseScanFinished(ArrayList<ResultInfo> results);
}
