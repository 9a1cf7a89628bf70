package com.lantavia.websecurity;

/**
 * Told the verdict on a URL checked by WebSecurityTasks.
 */
public interface IScannedUrlListener {
    void onDetectInfectedUrl(String url);

    void onCleanUrl(String url);
}
