// Stand-in for the chat SDK (not served): a group as the server data holds it.
package com.hyphenate.chat;

public class EMGroup {
    private final String extension;

    EMGroup(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }
}
