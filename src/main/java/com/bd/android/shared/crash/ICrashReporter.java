package com.bd.android.shared.crash;

/**
 * Receives breadcrumbs and non-fatal errors from the SDKs.
 */
public interface ICrashReporter {
    void log(String message);

    void report(Throwable throwable);
}
