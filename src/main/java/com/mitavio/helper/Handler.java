/*
 * Declares one callback that takes no arguments and returns nothing.
 */
package com.mitavio.helper;

/**
 * Work that Utils.runOnUi runs on the main thread.
 */
public interface Handler {
    void action();
}
