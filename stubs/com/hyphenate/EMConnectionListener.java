// Stand-in for the chat SDK (not served): hears sign-in and sign-out.
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int errorCode);
}
