// Stand-in for the chat SDK (not served): an account's public info.
package com.hyphenate.chat;

public class EMUserInfo {
    private final String nickname;
    private final String avatarUrl;

    EMUserInfo(String nickname, String avatarUrl) {
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
