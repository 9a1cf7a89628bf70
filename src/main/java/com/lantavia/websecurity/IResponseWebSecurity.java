package com.lantavia.websecurity;

import androidx.annotation.MainThread;

/**
 * Callback used to get the result of URL scanning
 */

public interface IResponseWebSecurity {
    /**
     * Method called when the application receives from WebSecuritySDK the result of URL scanning.
     * This method is called on the main thread.
     *
     * @param rezConnection Object that contains information about the scanned URL. This parameter cannot be null.
     * @see ResultInfo
     */
    @MainThread
    void ResponseWebSecurity(ResultInfo rezConnection);
}
