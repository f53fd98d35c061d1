/*
 * Receives notifications with a number and blocking flag, and errors as two strings.
 */
package com.evretec.command;

public interface OnUpdateCallback {
    void onUpdateNotify(int num, boolean blocking);

    void onError(String Pack, String error);
}
