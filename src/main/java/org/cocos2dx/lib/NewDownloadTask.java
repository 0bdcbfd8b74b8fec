/*
 * Holds one download's OkHttp call and its callback; data starts null.
 */
package org.cocos2dx.lib;

import okhttp3.Call;
import okhttp3.Callback;

class NewDownloadTask {
    Call handle = null;
    Callback handler = null;
    byte[] data;

    NewDownloadTask() {
        resetStatus();
    }

    void resetStatus() {
        data = null;
    }
}
