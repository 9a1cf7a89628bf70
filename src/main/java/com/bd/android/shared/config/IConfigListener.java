package com.bd.android.shared.config;

/**
 * Told when the configuration has changed.
 */
public interface IConfigListener {
    void update();
}
