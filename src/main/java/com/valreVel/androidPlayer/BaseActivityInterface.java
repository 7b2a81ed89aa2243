/*
 * Contract the activities meet: an analytics tracking name, a named variable store, a screen dump
 * and sync notifications.
 */
package com.valreVel.androidPlayer;

public interface BaseActivityInterface {
    public void dumpScreenContents() throws Exception;
    String getTrackingName();
    void setVariable(String name, Object value);
    Object getVariable(String name);
    void onSyncStarted();
    void onSyncStopped();
}
