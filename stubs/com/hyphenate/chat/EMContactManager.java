// Stand-in for the chat SDK and its server (not served): contacts as server.json gives them, and
// blacklists that start empty and change only through these calls.
package com.hyphenate.chat;

import com.hyphenate.EMContactListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMContactManager {
    private final Map<String, List<String>> blacklists = new HashMap<>();
    /** The registered listener: the server's contact pushes, which no call here makes, reach it here. */
    public EMContactListener listener;

    public List<String> getAllContactsFromServer() throws HyphenateException {
        EMClient client = EMClient.getInstance();
        return client.account(client.user()).getJSONArray("contacts").toJavaList(String.class);
    }

    public List<String> getBlackListFromServer() throws HyphenateException {
        return new ArrayList<>(blacklist(EMClient.getInstance().user()));
    }

    public void addUserToBlackList(String username, boolean both) throws HyphenateException {
        List<String> blacklist = blacklist(EMClient.getInstance().user());
        if (EMClient.getInstance().account(username) == null) {
            throw new HyphenateException(204, "user not found");
        }
        if (!blacklist.contains(username)) {
            blacklist.add(username);
        }
    }

    public void removeUserFromBlackList(String username) throws HyphenateException {
        blacklist(EMClient.getInstance().user()).remove(username);
    }

    public void setContactListener(EMContactListener listener) {
        this.listener = listener;
    }

    List<String> blacklist(String user) {
        return blacklists.computeIfAbsent(user, k -> new ArrayList<>());
    }
}
