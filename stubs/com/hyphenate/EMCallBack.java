// Stand-in for the chat SDK (not served): answer of a call that returns nothing.
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
