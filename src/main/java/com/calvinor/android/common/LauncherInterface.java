/*
 * A contract for something that can be launched, shown status messages and named.
 */
package com.calvinor.android.common;

public interface LauncherInterface {

    void launch();

    void showMessage(StatusMessage message);

    String getName();

}
