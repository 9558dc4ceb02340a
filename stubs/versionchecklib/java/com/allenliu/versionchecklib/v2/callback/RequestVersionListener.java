/*
 * Stand-in for com.allenliu.versionchecklib (see AllenVersionChecker).
 */
package com.allenliu.versionchecklib.v2.callback;

import androidx.annotation.Nullable;

import com.allenliu.versionchecklib.v2.builder.UIData;

public interface RequestVersionListener {
    /**
     * Called on the main thread with the reply's body; the UIData returned is downloaded, null
     * downloads nothing.
     */
    @Nullable
    UIData onRequestVersionSuccess(String result);

    void onRequestVersionFailure(String message);
}
