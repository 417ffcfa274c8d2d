// Stand-in for the chat SDK (not served): the client's options. The in-memory client reaches no
// server and neither signs in nor accepts invitations by itself, so it has no use for them.
package com.hyphenate.chat;

public class EMOptions {
    /**
     * Every setter here drops its argument, while the SDK's options object keeps each value for
     * the client it configures.
     */
    public void setAppKey(String appKey) {
    }

    public void setRestServer(String restServer) {
    }

    public void setAutoLogin(boolean autoLogin) {
    }

    public void setAcceptInvitationAlways(boolean accept) {
    }

    public void setAutoAcceptGroupInvitation(boolean accept) {
    }

    public void setAutoTransferMessageAttachments(boolean transfer) {
    }

    public void setFixedHBInterval(int seconds) {
    }
}
