// Stand-in for the chat SDK and its cloud server (neither can be had here): one in-memory client
// whose server is the account, contact and group data in server.json. Sign-in is a plain
// stand-in: any account that the data holds signs in with any non-empty password.
package com.hyphenate.chat;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.exceptions.HyphenateException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class EMClient {
    private static final EMClient INSTANCE = new EMClient();

    private JSONObject data;
    String currentUser;
    private final List<EMConnectionListener> connectionListeners = new ArrayList<>();
    private EMChatManager chatManager;
    private EMContactManager contactManager;
    private EMGroupManager groupManager;
    private final EMUserInfoManager userInfoManager = new EMUserInfoManager();

    public static EMClient getInstance() {
        return INSTANCE;
    }

    /** Starts a new client on a new server: the data as server.json gives it, no one signed in. */
    public void init(Context context, EMOptions options) {
        try (InputStream in = EMClient.class.getResourceAsStream("/server.json")) {
            data = JSON.parseObject(in, JSONObject.class);
        } catch (IOException e) {
            throw new IllegalStateException("server.json can't be read", e);
        }
        currentUser = null;
        connectionListeners.clear();
        chatManager = new EMChatManager();
        contactManager = new EMContactManager();
        groupManager = new EMGroupManager();
    }

    /**
     * Does nothing here, whereas in the SDK it switches debug logging on or off.
     */
    public void setDebugMode(boolean debugMode) {
    }

    public void login(String user, String password, EMCallBack callback) {
        if (account(user) == null) {
            callback.onError(204, "user not found");
            return;
        }
        if (password == null || password.isEmpty()) {
            callback.onError(202, "wrong password");
            return;
        }
        currentUser = user;
        callback.onSuccess();
        connectionListeners.forEach(EMConnectionListener::onConnected);
        chatManager.deliver();
    }

    /**
     * unbindToken is ignored, and logout always succeeds at once on the caller's thread, whereas
     * the SDK logs out in the background.
     */
    public void logout(boolean unbindToken, EMCallBack callback) {
        currentUser = null;
        callback.onSuccess();
        connectionListeners.forEach(l -> l.onDisconnected(0));
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMUserInfoManager userInfoManager() {
        return userInfoManager;
    }

    /** The signed-in user; a server call without one fails. */
    String user() throws HyphenateException {
        if (currentUser == null) {
            throw new HyphenateException(201, "not signed in");
        }
        return currentUser;
    }

    /** The account's data, or null when the server has no such account. */
    JSONObject account(String user) {
        return data.getJSONObject("accounts").getJSONObject(user);
    }

    JSONObject group(String groupId) throws HyphenateException {
        JSONObject group = data.getJSONObject("groups").getJSONObject(groupId);
        if (group == null) {
            throw new HyphenateException(600, "group not found");
        }
        return group;
    }
}
