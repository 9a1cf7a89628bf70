package com.lantavia.scanner;

import java.util.ArrayList;

/**
 * Callback of the scan calls. Both methods are called on the scan's background thread.
 */
public interface IResponseScan {
    /**
     * @param scanned  the scan step: 1 building the package list, 2 scanning {@code path} (a
     *                 package name, or a file path starting with "/"), 3 asking the cloud
     * @param path     the package or file being scanned, null outside step 2
     * @param progress percent done, -1024 when the scan has ended
     */
    void ResponseScanInProgress(int scanned, String path, int progress);

    /**
     * @param infected every scanned item with its result
     */
    void ResponseScanFinished(ArrayList<ResultInfo> infected);
}
