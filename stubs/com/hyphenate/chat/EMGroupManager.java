// Stand-in for the chat SDK and its server (not served): the groups that server.json gives.
package com.hyphenate.chat;

import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;

public class EMGroupManager {
    /** The registered listeners: the server's group pushes, which no call here makes, reach them here. */
    public final List<EMGroupChangeListener> listeners = new ArrayList<>();

    /**
     * The fetchMembers argument is ignored here, while the SDK also loads the member list when it
     * is true.
     */
    public EMGroup getGroupFromServer(String groupId, boolean fetchMembers) throws HyphenateException {
        return new EMGroup(EMClient.getInstance().group(groupId).getString("extension"));
    }

    public void addGroupChangeListener(EMGroupChangeListener listener) {
        listeners.add(listener);
    }
}
