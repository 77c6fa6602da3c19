/*
 * Callback pair for a launcher flow: start it and hear it finish.
 */
package com.pelnotix.basic;

public interface ILauncherCallback {
    void onLauncherFinish();

    void start();
}
