/*
 * Stand-in for com.allenliu.versionchecklib (see AllenVersionChecker).
 */
package com.allenliu.versionchecklib.v2.callback;

public interface ForceUpdateListener {
    void onShouldForceUpdate();
}
