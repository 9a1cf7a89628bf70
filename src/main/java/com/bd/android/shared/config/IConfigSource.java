package com.bd.android.shared.config;

/**
 * Remote configuration values by key.
 */
public interface IConfigSource {
    long getLong(String key);
}
