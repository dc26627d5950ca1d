/*
 * A callback without arguments, so a listener reads the new values from Configuration itself.
 */
package com.mitavio.migration;

/**
 * Told by Configuration once fetched remote config values are active.
 */
public interface RemoteConfigListener {
    void onValueChange();
}
