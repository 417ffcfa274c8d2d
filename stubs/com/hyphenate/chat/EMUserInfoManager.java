// Stand-in for the chat SDK and its server (not served): accounts' nicknames and avatars as
// server.json gives them.
package com.hyphenate.chat;

import com.alibaba.fastjson.JSONObject;
import com.hyphenate.EMValueCallBack;

import java.util.HashMap;
import java.util.Map;

public class EMUserInfoManager {
    /**
     * Answers on a thread of its own, never the caller's, as the server's answer arrives; ids that
     * the server has no account for are left out of the map.
     */
    public void fetchUserInfoByUserId(String[] userIds, EMValueCallBack<Map<String, EMUserInfo>> callback) {
        EMClient client = EMClient.getInstance();
        new Thread(() -> {
            Map<String, EMUserInfo> infos = new HashMap<>();
            for (String id : userIds) {
                JSONObject account = client.account(id);
                if (account != null) {
                    infos.put(id, new EMUserInfo(account.getString("nickname"), account.getString("avatar")));
                }
            }
            callback.onSuccess(infos);
        }).start();
    }
}
