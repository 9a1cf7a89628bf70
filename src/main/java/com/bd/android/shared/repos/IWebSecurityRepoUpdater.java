package com.bd.android.shared.repos;

/**
 * Told the web security status whenever it is set.
 */
public interface IWebSecurityRepoUpdater {
    void updateStatus(boolean enabled);
}
