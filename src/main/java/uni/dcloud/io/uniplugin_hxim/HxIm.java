/*
 * Bridges uni-app JavaScript calls to the EMClient chat SDK: setup, login and logout, a
 * conversation list with pinning, custom messages, blacklist handling, ringing, notifications, the
 * microphone permission, and a listener that streams SDK events back to JavaScript. Every method
 * works through the EMClient singleton, which initIM configures. Pinning lives in each
 * conversation's ext field as a JSON string with the keys top, time and unDisturb; onTop and
 * removeOnTop write it, and getConversationList reads it to order the list. A message's payload is
 * a string map built from the JavaScript ext object by getParamsFromExt and turned back into JSON
 * by formatMessage. getConversationList, getBlackList and getUserById hold their thread until each
 * user-info lookup answers.
 */
package uni.dcloud.io.uniplugin_hxim;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMContactListener;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMCustomMessageBody;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMucSharedFile;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.exceptions.HyphenateException;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HxIm extends UniModule {
    /**
     * Passed to requestPermissions in getRecordPermission; the answer comes back through
     * onRequestPermissionsResult carrying this code.
     */
    private static final int REQUEST_CODE = 1;


    /**
     * Reads appKey and restUrl from options and sets up the client with manual login, no automatic
     * acceptance of friend or group invitations, no automatic attachment download and a fixed
     * 30-second heartbeat. The singleton is bound to the host's context, so the other methods
     * depend on this call having run.
     */
    @UniJSMethod(uiThread = false)
    public void initIM(JSONObject options) {
        EMOptions emOptions = new EMOptions();
        //AppKey
        emOptions.setAppKey(options.getString("appKey"));
        emOptions.setRestServer(options.getString("restUrl"));
        //不要自动登录
        emOptions.setAutoLogin(false);
        //不要自动同意加好友
        emOptions.setAcceptInvitationAlways(false);
        //不要自动同意加群
        emOptions.setAutoAcceptGroupInvitation(false);
        //不要自动下附件
        emOptions.setAutoTransferMessageAttachments(false);
        //设置心跳时间
        emOptions.setFixedHBInterval(30);
        //初始化
        EMClient.getInstance().init(this.mUniSDKInstance.getContext(), emOptions);
        //关闭debug模式
        EMClient.getInstance().setDebugMode(false);
    }


    /**
     * Login reports back asynchronously: {success:true} when it succeeds, or {success:false, msg}
     * with the SDK's error text when it fails.
     */
    @UniJSMethod(uiThread = false)
    public void login(JSONObject options, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        EMClient.getInstance().login(options.getString("user"), options.getString("password"), new EMCallBack() {
            @Override
            public void onSuccess() {
                //登陆成功加载会话
                EMClient.getInstance().chatManager().loadAllConversations();
                result.put("success", true);
                callback.invoke(result);
            }

            @Override
            public void onError(final int code, final String error) {
                result.put("success", false);
                result.put("msg", error);
                callback.invoke(result);
            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }

    /**
     * Reports the same result shape as login: {success:true}, or {success:false, msg} on failure.
     */
    @UniJSMethod(uiThread = false)
    public void logout(UniJSCallback callback) {
        JSONObject result = new JSONObject();
        EMClient.getInstance().logout(true, new EMCallBack() {
            @Override
            public void onSuccess() {
                result.put("success", true);
                callback.invoke(result);
            }

            @Override
            public void onError(int code, String error) {
                result.put("success", false);
                result.put("msg", error);
                callback.invoke(result);
            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }

    /**
     * Builds the chat list. Conversations whose ext has a top key come first, and each of the two
     * groups is ordered newest pin time first. Each entry carries id, unDisturb, onTop {top,
     * time}, chatType, target, unread and latestMsg. A group's target comes from a synchronous
     * server fetch and a single chat's target from a user-info lookup that blocks until it
     * answers, so the whole call runs off the UI thread and takes one network round trip per
     * conversation, one after another.
     */
    @UniJSMethod(uiThread = false)
    public void getConversationList(UniJSCallback callback) {
        List<JSONObject> returnArray = new ArrayList<>();
        Map<String, EMConversation> emConversationMap = EMClient.getInstance().chatManager().getAllConversations();
        Set<String> emConversationSet = emConversationMap.keySet();

        List<EMConversation> list = new ArrayList<>();

        final List<EMConversation> topList = new ArrayList<>();
        List<EMConversation> noTopList = new ArrayList<>();

        for (String cId : emConversationSet) {
            EMConversation conversation = emConversationMap.get(cId);
            // Only the presence of the key matters here. onTop stores top as "1", and removeOnTop
            // drops the key, so ext {"top":"1","time":"500"} goes to topList and {"time":"500"}
            // goes to noTopList.
            Map<String, String> ext = getExtFromConversation(conversation.conversationId());
            if (ext.containsKey("top")) {
                topList.add(conversation);
            } else {
                noTopList.add(conversation);
            }
        }

        //分别对两个list排序
        sortConversation(topList);
        // Each list is reordered in place, largest time first; a conversation with no time sorts
        // as 0 and ends up last in its group.
        sortConversation(noTopList);

        list.addAll(topList);
        list.addAll(noTopList);

        for (final EMConversation conversation : list) {
            final JSONObject j = new JSONObject();
            j.put("id", conversation.conversationId());

            Map<String, String> conversationExt = getExtFromConversation(conversation.conversationId());

            // Keys missing from the ext still appear here, with null values, so onTop always has
            // both top and time.
            Map<String, String> onTop = new HashMap<>();

            j.put("unDisturb", conversationExt.get("unDisturb"));

            onTop.put("top", conversationExt.get("top"));
            onTop.put("time", conversationExt.get("time"));

            j.put("onTop", onTop);

            j.put("chatType", conversation.isGroup() ? "group" : "single");

            final JSONObject target = new JSONObject();

            // The group flag decides both chatType and where the target's id, name and avatar come
            // from.
            if (conversation.isGroup()) {
                Log.i("i", String.valueOf(conversation.isGroup()));
                try {
                    // This is a blocking server call that throws HyphenateException on failure,
                    // which is why the method cannot run on the UI thread.
                    EMGroup emGroup = EMClient.getInstance().groupManager().getGroupFromServer(conversation.conversationId(), false);
                    if (emGroup != null) {
                        // The group extension is read as a JSON object holding id, name and
                        // avatar. A null extension is parsed as "{}", so all three target fields
                        // come out null.
                        Map<String, String> emGroupExt =
                                (Map) JSONObject.parse(emGroup.getExtension() != null ? emGroup.getExtension() : "{}");
                        target.put("id", emGroupExt.get("id"));
                        target.put("name", emGroupExt.get("name"));
                        target.put("avatar", emGroupExt.get("avatar"));
                    }
                } catch (HyphenateException error) {
                    Log.i("error", error.toString());
                }
            } else {
                Log.i("i", String.valueOf(conversation.isGroup()));
                // For a single chat the conversation id is the peer's user id, so it doubles as
                // the target id.
                target.put("id", conversation.conversationId());
                Object obj = new Object();
                // The monitor is held while the lookup is started, so the callback's synchronized
                // block can only run once wait() below has released it. Both onSuccess and onError
                // notify, so either outcome lets the loop move on to the next conversation.
                synchronized (obj) {
                    String[] userIds = {conversation.conversationId()};
                EMClient.getInstance().userInfoManager().fetchUserInfoByUserId(userIds,
                        new EMValueCallBack<Map<String, EMUserInfo>>() {
                            @Override
                            public void onSuccess(Map<String, EMUserInfo> map) {
                                EMUserInfo user = map.get(conversation.conversationId());
                                if (user != null) {
                                    target.put("name", user.getNickname());
                                    target.put("avatar", user.getAvatarUrl());
                                }
                                synchronized (obj) {
                                    obj.notify();
                                }
                            }

                            @Override
                            public void onError(int code, String error) {
                                synchronized (obj) {
                                    obj.notify();
                                }
                            }
                        });
                        try {
                            // Blocks until the lookup callback notifies. If it is interrupted, the
                            // trace is printed and the entry is listed with whatever target holds
                            // at that point.
                            obj.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
            }

            j.put("target", target);

            // Unread count as kept by the SDK; markMessageAsRead lowers it.
            j.put("unread", conversation.getUnreadMsgCount());
            //获取会话中最后一条消息, 并将该消息获取至 map 中并返回到web前端
            JSONObject latestMsg = formatMessage(conversation.getLastMessage());

            j.put("latestMsg", latestMsg);

            returnArray.add(j);
        }

        // The list is handed back in the pinned-then-unpinned order built above.
        callback.invoke(returnArray);
    }

    /**
     * Pins a conversation by rewriting its ext as {top:"1", time:now in ms}, keeping unDisturb if
     * present. The fresh timestamp puts the conversation first among pinned ones; for example, one
     * pinned at time 900 sorts ahead of one pinned at 400. Does nothing if the conversation is not
     * stored locally.
     */
    @UniJSMethod(uiThread = false)
    public void onTop(JSONObject options) {
        String id = options.getString("id");
        //如果会话不存在，直接返回
        if (!isConversationExist(id)) {
            return;
        }
        //获取会话
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(id);
        Map<String, String> extforout = getExtFromConversation(id);
        // The ext is rebuilt from scratch, so only unDisturb carries over; any other keys in the
        // old ext are dropped.
        Map<String, String> extforin = new HashMap<>();
        if (extforout.containsKey("unDisturb")) {
            extforin.put("unDisturb", extforout.get("unDisturb"));
        }
        extforin.put("top", "1");
        extforin.put("time", String.valueOf(new Date().getTime()));

        conversation.setExtField(JSONObject.toJSONString(extforin));
    }

    /**
     * Unpins by rewriting the ext without the top key, again keeping unDisturb. time is refreshed
     * to now, so the conversation moves to the front of the unpinned group.
     */
    @UniJSMethod(uiThread = false)
    public void removeOnTop(JSONObject options) {
        String id = options.getString("id");
        //如果会话不存在，直接返回
        if (!isConversationExist(id)) {
            return;
        }
        //获取会话
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(id);
        Map<String, String> extforout = getExtFromConversation(id);
        Map<String, String> extforin = new HashMap<>();
        if (extforout.containsKey("unDisturb")) {
            extforin.put("unDisturb", extforout.get("unDisturb"));
        }
        extforin.put("time", String.valueOf(new Date().getTime()));

        conversation.setExtField(JSONObject.toJSONString(extforin));
    }

    /**
     * Deletes the conversation named by options.user together with its stored messages. A
     * conversation that does not exist counts as already deleted and reports success; otherwise
     * success is the SDK's boolean result.
     */
    @UniJSMethod(uiThread = true)
    public void deleteConversation(JSONObject options, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        String conversationId = options.getString("user");
        //如果会话不存在，直接返回
        if (!isConversationExist(conversationId)) {
            result.put("success", true);
            callback.invoke(result);
            return;
        }
        result.put("success", EMClient.getInstance().chatManager().deleteConversation(conversationId, true));
        callback.invoke(result);
    }

    /**
     * Pages message history: from the message whose id is options.start, it loads up to 10
     * messages from the local database and returns each one formatted with its status added.
     * Placeholder messages of type action are skipped, so a page can hold fewer than 10 entries.
     * An unknown conversation yields an empty list.
     */
    @UniJSMethod(uiThread = true)
    public void getMessageList(JSONObject options, UniJSCallback callback) {
        List<JSONObject> returnArray = new ArrayList<>();

        String conversationId = options.getString("id");
        //如果会话不存在，直接返回
        if (!isConversationExist(conversationId)) {
            //如果目前没有聊天记录或者没有这个对话 此处则不再执行，以免出现null空指针异常
            callback.invoke(returnArray);
            return;
        }
        //获取会话
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId);
        //从 start 指定的消息起，从数据库加载 10 条消息
        List<EMMessage> messages = conversation.loadMoreMsgFromDB(options.getString("start"), 10);
        //如果message.size() > 0 说明返回了消息，其他情况message.size() <= 0 都不再执行
        if (messages.size() > 0) {
            //遍历返回的消息集并放入 returnArray
            for (EMMessage message : messages) {
                // Every message is read as a custom body, the kind that sendMessage, appendMessage
                // and deleteMessage create.
                EMCustomMessageBody messageBody = (EMCustomMessageBody) message.getBody();
                Map<String, String> params = messageBody.getParams();
                //type 为 action 的消息不返回前端
                if ("action".equals(params.get("type"))) {
                    continue;
                }
                JSONObject m = formatMessage(message);
                try {
                    // status is the attribute that the sendMessage callback stores. Messages
                    // without it make this call throw; the trace is printed and the entry goes out
                    // without status.
                    m.put("status", message.getStringAttribute("status"));
                } catch (HyphenateException e) {
                    e.printStackTrace();
                }
                //放入 returnArray
                returnArray.add(m);
            }
        }
        //为前端返回 returnArray
        callback.invoke(returnArray);
    }

    /**
     * Sends a custom message whose params are built from options.ext, tagged with the client-side
     * cId that lets a message be found before the server assigns an id. The status callback
     * answers with {status, data}, plus code and msg on failure, and saves the outcome on the
     * message. For a single chat the server's contact list is checked first, and a non-contact is
     * answered locally without sending.
     */
    @UniJSMethod(uiThread = false)
    public void sendMessage(JSONObject options, final UniJSCallback callback) {
        //明确type
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CUSTOM);
        //设置to
        message.setTo(options.getString("to"));

        // getBooleanValue gives false when isGroup is missing, so the message is then sent as a
        // single chat.
        Boolean isGroup = options.getBooleanValue("isGroup");

        if (isGroup) {
            //设置chatType
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        //设置CustomMessageBody
        EMCustomMessageBody messageBody = new EMCustomMessageBody("custom");
        //将html中的 ext 转换为 EMCustomMessageBody params
        messageBody.setParams(getParamsFromExt(options.getJSONObject("ext")));
        //将 messageBody 添加到 message中
        message.addBody(messageBody);
        //加入全局临时cId
        message.setAttribute("cId", options.getLongValue("cId"));
        //设置消息回调
        message.setMessageStatusCallback(new EMCallBack() { // 设置消息发送回调
            @Override
            public void onSuccess() {
                // 消息发送成功
                JSONObject res = new JSONObject();
                res.put("status", "success");
                res.put("data", formatMessage(message));
                // The outcome is written onto the message and saved, so a later getMessageList can
                // report it as status.
                message.setAttribute("status", "success");
                EMClient.getInstance().chatManager().updateMessage(message);
                callback.invoke(res);
            }

            @Override
            public void onError(int code, String error) {
                // 消息发送失败
                JSONObject res = new JSONObject();
                res.put("status", "fail");
                res.put("code", code);
                res.put("msg", error);
                res.put("data", formatMessage(message));
                message.setAttribute("status", "fail");
                EMClient.getInstance().chatManager().updateMessage(message);
                // For codes 221 and 215 the failed message does not stay in local history.
                if (code == 221 || code == 215) {
                    EMConversation conversation = EMClient.getInstance().chatManager().getConversation(message.conversationId());
                    if (conversation != null) {
                        // With 3 messages in the conversation, only the failed one is removed and
                        // the other 2 remain, so the last message becomes the one before it. When
                        // the failed message is the only one (count 1), the whole conversation is
                        // deleted, so the list shows no empty chat.
                        if (conversation.getAllMsgCount() > 1) {
                            //当消息数大于1 那么就把当前消息移除，然后更新这条会话的最后一条消息
                            conversation.removeMessage(message.getMsgId());
                            //目前这里不作移除消息提示
                        } else {
                            //当消息数小于等于1 那么就直接移除整个会话并且同时移除该会话里面的消息
                            EMClient.getInstance().chatManager().deleteConversation(message.conversationId(), true);
                        }
                    }
                }
                callback.invoke(res);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });

        //单聊，如果目标不是好友，无法发送
        if (!isGroup) {
            // Null when the list can't be fetched: the send then goes ahead and its status
            // callback reports the server's error.
            List<String> friends = null;

            try {
                // Blocking server call; a failure leaves friends null, and the check below is then
                // skipped.
                friends = EMClient.getInstance().contactManager().getAllContactsFromServer();
            } catch (HyphenateException e) {
                e.printStackTrace();
            }

            // A peer who is not a contact gets a local reply with code 221 and the same shape as
            // the callback's failure reply. The message is never handed to chatManager, so its
            // status callback never fires.
            if (friends != null && !friends.contains(options.getString("to"))) {
                JSONObject res = new JSONObject();
                res.put("status", "fail");
                res.put("code", 221);
                res.put("msg", "不是好友");
                res.put("data", formatMessage(message));
                callback.invoke(res);
                return;
            }
        }

        //发送消息
        EMClient.getInstance().chatManager().sendMessage(message);
    }

    /**
     * Stores a custom message locally without sending it, built the same way as in sendMessage.
     * getConversation with true as its third argument creates the conversation when absent, so no
     * existence check is needed here. Reports the SDK's boolean result as success.
     */
    @UniJSMethod(uiThread = true)
    public void appendMessage(JSONObject options, UniJSCallback callback) {
        String to = options.getString("to");
        Boolean isGroup = options.getBooleanValue("isGroup");
        EMConversation.EMConversationType type = isGroup ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat;
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(to, type, true);
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CUSTOM);
        //设置to
        message.setTo(to);
        if (isGroup) {
            //设置chatType
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        //设置CustomMessageBody
        EMCustomMessageBody messageBody = new EMCustomMessageBody("custom");
        //将html中的 ext 转换为 EMCustomMessageBody params
        messageBody.setParams(getParamsFromExt(options.getJSONObject("ext")));
        //将 messageBody 添加到 message中
        message.addBody(messageBody);
        //加入全局临时cId
        message.setAttribute("cId", options.getLongValue("cId"));
        Boolean result = conversation.appendMessage(message);
        JSONObject json = new JSONObject();
        json.put("success", result);
        callback.invoke(json);
    }

    /**
     * Replaces the params of a stored message with options.ext. The whole map is swapped, not
     * merged, so keys left out of ext are gone afterwards. The message is found by msgId, or by
     * cId when msgId is empty; for example, msgId "" with cId 42 picks the first message whose cId
     * attribute equals 42. Reports success false when the conversation or the message cannot be
     * found.
     */
    @UniJSMethod(uiThread = true)
    public void updateMessage(JSONObject options, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        String id = options.getString("id");
        if (!isConversationExist(id)) {
            result.put("success", false);
            callback.invoke(result);
            return;
        }
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(id);
        EMMessage message = null;
        // An empty msgId marks a message still known only by its client cId, such as one appended
        // with appendMessage.
        if (options.getString("msgId").equals("")) {
            //临时消息 通过 cId 查找消息
            List<EMMessage> messages = conversation.getAllMessages();
            for (int i = 0; i < messages.size(); i++) {
                try {
                    // Messages that lack a cId attribute throw here; the trace is printed and the
                    // scan goes on.
                    if (messages.get(i).getLongAttribute("cId") == options.getLongValue("cId")) {
                        message = messages.get(i);
                        break;
                    }
                } catch (HyphenateException e) {
                    e.printStackTrace();
                }
            }
        } else {
            message = conversation.getMessage(options.getString("msgId"), false);
        }
        if (message != null) {
            EMCustomMessageBody messageBody = (EMCustomMessageBody) message.getBody();
            messageBody.setParams(getParamsFromExt(options.getJSONObject("ext")));
            message.setBody(messageBody);
            // Saving through the conversation makes the new params last beyond memory.
            conversation.updateMessage(message);
            result.put("success", true);
        } else {
            result.put("success", false);
        }

        callback.invoke(result);
    }

    /**
     * Sends a command message that carries only the action string, to a user or to a group.
     * Receivers see it as an onCmdMessageReceived event with {action}. There is no callback, and
     * no status is recorded.
     */
    @UniJSMethod(uiThread = true)
    public void sendActionMessage(JSONObject options) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CMD);
        EMCmdMessageBody body = new EMCmdMessageBody(options.getString("action"));//action可以自定义
        message.addBody(body);
        message.setTo(options.getString("id"));
        if (options.getBooleanValue("isGroup")) {
            //设置chatType
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        EMClient.getInstance().chatManager().sendMessage(message);
    }

    /**
     * With a msgId, removes just that message. Without one, it wipes the conversation but then
     * appends a placeholder of type action, so the conversation still exists and stays in the list
     * while getMessageList hides the placeholder.
     */
    @UniJSMethod(uiThread = true)
    public void deleteMessage(JSONObject options) {
        String id = options.getString("id");
        if (!isConversationExist(id)) {
            return;
        }
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(id);
        String msgId = options.getString("msgId");
        if (msgId != null) {
            conversation.removeMessage(msgId);
        } else {
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CUSTOM);
            message.setTo(id);
            if (conversation.isGroup()) {
                //设置chatType
                message.setChatType(EMMessage.ChatType.GroupChat);
            }
            //设置CustomMessageBody
            EMCustomMessageBody messageBody = new EMCustomMessageBody("custom");
            Map<String, String> params = new HashMap<>();
            // The placeholder takes over the last message's params with only type set to action,
            // so its other fields stay readable; an empty conversation gets params holding just
            // {type:"action"}.
            if (conversation.getAllMsgCount() > 0) {
                EMMessage msg = conversation.getLastMessage();
                params = ((EMCustomMessageBody) msg.getBody()).getParams();
                params.put("type", "action");
            } else {
                params.put("type", "action");
            }
            messageBody.setParams(params);
            //将 messageBody 添加到 message中
            message.addBody(messageBody);
            // The params were read before this point because the last message is gone once the
            // conversation is cleared.
            conversation.clearAllMessages();
            conversation.appendMessage(message);
        }
    }

    /**
     * Recalls the message options.msgId and reports success right away, then sends a tip message
     * of type tip and tipType recall to the same conversation. The tip copies from and to from the
     * recalled message; from is parsed as JSON and its name field forms the text, so from
     * {"name":"A"} gives the content "A撤回一条消息". If the recall throws, success false is reported
     * instead.
     */
    @UniJSMethod(uiThread = true)
    public void recallMessage(JSONObject options, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(options.getString("id"));
        // Both the conversation and the message are looked up directly, without the existence
        // check the other methods use.
        EMMessage message = conversation.getMessage(options.getString("msgId"), false);
        try {
            EMClient.getInstance().chatManager().recallMessage(message);
            result.put("success", true);
            callback.invoke(result);
            EMMessage m = EMMessage.createSendMessage(EMMessage.Type.CUSTOM);
            m.setTo(conversation.conversationId());
            if (conversation.isGroup()) {
                //设置chatType
                m.setChatType(EMMessage.ChatType.GroupChat);
            }
            EMCustomMessageBody b = (EMCustomMessageBody) message.getBody();
            //设置CustomMessageBody
            EMCustomMessageBody messageBody = new EMCustomMessageBody("custom");
            Map<String, String> params = new HashMap<>();
            String from = b.getParams().get("from");
            params.put("from", from);
            params.put("to", b.getParams().get("to"));
            params.put("type", "tip");
            params.put("tipType", "recall");
            params.put("content", (JSONObject.parseObject(from, JSONObject.class).get("name")) + "撤回一条消息");
            messageBody.setParams(params);
            //将 messageBody 添加到 message中
            m.addBody(messageBody);
            //发送消息
            EMClient.getInstance().chatManager().sendMessage(m);
        } catch (HyphenateException e) {
            e.printStackTrace();
            result.put("success", false);
            callback.invoke(result);
        }
    }

    /**
     * With a msgId, marks that message as read; without one, marks the whole conversation read,
     * which brings the unread value in getConversationList down to 0. Unknown conversations are
     * ignored.
     */
    @UniJSMethod(uiThread = true)
    public void markMessageAsRead(JSONObject options) {
        String id = options.getString("id");
        if (!isConversationExist(id)) {
            return;
        }
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(id);
        String msgId = options.getString("msgId");
        if (msgId != null) {
            conversation.markMessageAsRead(msgId);
        } else {
            conversation.markAllMessagesAsRead();
        }
    }



    /**
     * Answers synchronously with whether options.user is in the contact list fetched from the
     * server; a fetch failure answers false.
     */
    @UniJSMethod(uiThread = false)
    public Boolean isFriend(JSONObject options) {
        try {
            List<String> friends = EMClient.getInstance().contactManager().getAllContactsFromServer();
            return friends.contains(options.getString("user"));
        } catch (HyphenateException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches the blacklist from the server, then looks up each user in turn with the same
     * wait-and-notify handshake as getUserById, returning [{id, name, avatar}]. name and avatar
     * appear only when the lookup succeeds. Any exception stops the loop, and only the entries
     * collected so far are returned.
     */
    @UniJSMethod(uiThread = false)
    public void getBlackList(UniJSCallback callback) {
        List<JSONObject> userArray = new ArrayList<JSONObject>();
        try {
            List<String> blackList = EMClient.getInstance().contactManager().getBlackListFromServer();
            if (blackList.size() > 0) {
                for (final String id : blackList) {
                    final JSONObject user = new JSONObject();
                    user.put("id", id);
                    Object obj = new Object();
                    synchronized (obj) {
                    EMClient.getInstance().userInfoManager().fetchUserInfoByUserId(new String[]{id},
                            new EMValueCallBack<Map<String, EMUserInfo>>() {
                                @Override
                                public void onSuccess(Map<String, EMUserInfo> map) {
                                    EMUserInfo u = map.get(id);
                                    if (u != null) {
                                        user.put("name", u.getNickname());
                                        user.put("avatar", u.getAvatarUrl());
                                    }
                                    synchronized (obj) {
                                        obj.notify();
                                    }
                                }

                                @Override
                                public void onError(int code, String error) {

                                    synchronized (obj) {
                                        obj.notify();
                                    }
                                }
                            });
                        // The monitor is released only inside wait(), so the lookup's notify
                        // cannot run before the wait begins.
                        obj.wait();
                    }
                    userArray.add(user);
                }
            }
        } catch (HyphenateException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        callback.invoke(userArray);
    }

    /**
     * Answers synchronously with whether options.user is on the server blacklist; a fetch failure
     * answers false.
     */
    @UniJSMethod(uiThread = false)
    public Boolean isInBlackList(JSONObject options) {
        try {
            List<String> blackList = EMClient.getInstance().contactManager().getBlackListFromServer();
            return blackList.contains(options.getString("user"));
        } catch (HyphenateException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Blocks options.user through a server call and answers {success}; on failure msg carries the
     * exception's description.
     */
    @UniJSMethod(uiThread = true)
    public void addUserToBlackList(JSONObject options, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        String user = options.getString("user");
        //添加到黑名单
        try {
            EMClient.getInstance().contactManager().addUserToBlackList(user, true);
            result.put("success", true);
        } catch (HyphenateException e) {
            e.printStackTrace();
            result.put("success", false);
            result.put("msg", e.getDescription());
        }
        callback.invoke(result);
    }

    /**
     * Unblocks options.user, reporting the same {success, msg} shape as addUserToBlackList.
     */
    @UniJSMethod(uiThread = true)
    public void removeUserFromBlackList(JSONObject options, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        //从黑名单移除
        try {
            EMClient.getInstance().contactManager().removeUserFromBlackList(options.getString("user"));
            result.put("success", true);
        } catch (HyphenateException e) {
            e.printStackTrace();
            result.put("success", false);
            result.put("msg", e.getDescription());
        }
        callback.invoke(result);
    }

    /**
     * Alerts the user once, which needs an Activity context; without one it does nothing. In
     * normal ringer mode it plays the default notification sound. In silent or vibrate mode it
     * vibrates for 1000 ms instead.
     */
    @UniJSMethod(uiThread = false)
    public void ring() {
        Context ctx = null;
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            ctx = mUniSDKInstance.getContext();
        }
        if (ctx == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            // 正常铃声模式下播放提示音
            Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(ctx, defaultUri);
            if (ringtone != null) {
                ringtone.play();
            }
        } else {
            // 静音或震动模式下震动
            Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(1000);
            }
        }
    }

    /**
     * Asks for microphone access through the host Activity. Below API 23 permissions are granted
     * at install time, so nothing is asked. The answer is not sent back to JavaScript;
     * checkRecordPermission reads the current state.
     */
    @UniJSMethod(uiThread = false)
    public void getRecordPermission() {
        Context ctx = null;
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            ctx = mUniSDKInstance.getContext();
        }
        if (ctx == null) {
            return;
        }
        // The answer reaches onRequestPermissionsResult with REQUEST_CODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Activity) ctx).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE);
        }
    }

    /**
     * Returns 1 when microphone access is granted and 0 otherwise, including when there is no
     * Activity context. Below API 23 it always returns 1; for example, on API 21 the else branch
     * returns 1 without checking.
     */
    @UniJSMethod(uiThread = false)
    public int checkRecordPermission() {
        Context ctx = null;
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            ctx = mUniSDKInstance.getContext();
        }
        if (ctx == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PackageManager.PERMISSION_GRANTED == ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)) {
                return 1;
            }
        } else {
            return 1;
        }
        return 0;
    }

    /**
     * Posts a system notification with options.title and options.content that clears itself when
     * tapped. If the app's icon id is 0, a built-in info icon is used as the small icon.
     */
    @UniJSMethod(uiThread = false)
    public void sendNotify(JSONObject options) {
        Context ctx = null;
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            ctx = mUniSDKInstance.getContext();
        }
        if (ctx == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 on a notification needs a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id does not add a second one, so running this on
            // every call is harmless.
            manager.createNotificationChannel(new NotificationChannel("hxim", "HxIm", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(ctx, "hxim");
        } else {
            builder = new Notification.Builder(ctx);
        }
        int icon = ctx.getApplicationInfo().icon;
        builder.setContentTitle(options.getString("title"))
                .setContentText(options.getString("content"))
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setAutoCancel(true);
        // The current time in milliseconds, cast to int, serves as the notification id, so calls
        // made in different milliseconds show separate notifications instead of replacing each
        // other.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only hands the result to UniModule; no permission result reaches JavaScript from here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Registers SDK listeners for connection, message, contact and group events. Each forwarded
     * event goes out through invokeAndKeepAlive, so the same JavaScript callback can fire many
     * times, with event naming the event and data holding its payload. Events with empty handlers
     * are not forwarded.
     */
    @UniJSMethod(uiThread = true)
    public void listen(final UniJSCallback callback) {
        // A single result object serves all listeners: event and data are overwritten for each
        // event before it is sent.
        final JSONObject result = new JSONObject();
        EMClient.getInstance().addConnectionListener(new EMConnectionListener() {
            @Override
            public void onConnected() {
                result.put("event", "onConnected");
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void onDisconnected(int errorCode) {
                result.put("event", "onDisconnected");
                JSONObject data = new JSONObject();
                data.put("code", errorCode);
                result.put("data", data);
                callback.invokeAndKeepAlive(result);
            }
        });

        //监听消息
        EMClient.getInstance().chatManager().addMessageListener(new EMMessageListener() {
            @Override
            public void onMessageReceived(List<EMMessage> messageList) {
                //收到消息
                result.put("event", "onMessageReceived");
                // A batch is sent as one callback per message, each carrying from, to and the
                // formatted message.
                for (EMMessage emMessage : messageList) {
                    JSONObject data = new JSONObject();
                    data.put("from", emMessage.getFrom());
                    data.put("to", emMessage.getTo());
                    data.put("message", formatMessage(emMessage));
                    result.put("data", data);
                    callback.invokeAndKeepAlive(result);
                }
            }

            @Override
            public void onCmdMessageReceived(List<EMMessage> messages) {
                //收到透传消息
                result.put("event", "onCmdMessageReceived");
                for (EMMessage emMessage : messages) {
                    // Command messages carry only an action string, such as one sent by
                    // sendActionMessage, and only that string is forwarded.
                    EMCmdMessageBody emCmdMessageBody = (EMCmdMessageBody) emMessage.getBody();
                    JSONObject data = new JSONObject();
                    data.put("action", emCmdMessageBody.action());
                    result.put("data", data);
                    callback.invokeAndKeepAlive(result);
                }
            }

            @Override
            public void onMessageRead(List<EMMessage> messages) {
                //收到已读回执
            }

            @Override
            public void onMessageDelivered(List<EMMessage> message) {
                //收到已送达回执
            }

            @Override
            public void onMessageRecalled(List<EMMessage> messages) {
                //消息被撤回
                result.put("event", "onMessageRecalled");
                // Recalled messages are forwarded the same way as received ones, one callback per
                // message.
                for (EMMessage emMessage : messages) {
                    JSONObject data = new JSONObject();
                    data.put("from", emMessage.getFrom());
                    data.put("to", emMessage.getTo());
                    data.put("message", formatMessage(emMessage));
                    result.put("data", data);
                    callback.invokeAndKeepAlive(result);
                }
            }
        });

        //监听好友相关事件
        EMClient.getInstance().contactManager().setContactListener(new EMContactListener() {
            @Override
            public void onContactAdded(String username) {
                //增加了联系人时回调此方法
                result.put("event", "onContactAdded");
                // getUserById blocks the SDK's callback thread until the user lookup answers, and
                // then contact holds {id, name, avatar}.
                JSONObject user = getUserById(username);
                JSONObject data = new JSONObject();
                data.put("contact", user);
                result.put("data", data);
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void onContactDeleted(String username) {
                //被删除时回调此方法
                result.put("event", "onContactDeleted");
                JSONObject user = getUserById(username);
                JSONObject data = new JSONObject();
                data.put("contact", user);
                result.put("data", data);
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void onContactInvited(String username, String reason) {
                //收到好友邀请
            }

            @Override
            public void onFriendRequestAccepted(String username) {
                //好友请求被同意
            }

            @Override
            public void onFriendRequestDeclined(String username) {
                //好友请求被拒绝
            }
        });

        //设置群聊回调
        EMClient.getInstance().groupManager().addGroupChangeListener(new EMGroupChangeListener() {
            @Override
            public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
                //收到群组加入邀请
            }

            @Override
            public void onRequestToJoinReceived(String groupId, String groupName, String applyer, String reason) {
            }

            @Override
            public void onRequestToJoinAccepted(String groupId, String groupName, String accepter) {
                //申请加入群聊被通过
            }

            @Override
            public void onRequestToJoinDeclined(String groupId, String groupName, String decliner, String reason) {
                //申请加入群聊被拒绝
            }

            @Override
            public void onInvitationAccepted(String groupId, String inviter, String reason) {
            }

            @Override
            public void onInvitationDeclined(String groupId, String invitee, String reason) {
            }

            @Override
            public void onUserRemoved(String groupId, String groupName) {
            }

            @Override
            public void onGroupDestroyed(String groupId, String groupName) {
            }

            @Override
            public void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage) {
                //允许自动接受加群时回调
            }

            @Override
            public void onMuteListAdded(String groupId, List<String> mutes, long muteExpire) {
                //禁言
                result.put("event", "onMuteListAdded");
                JSONObject data = new JSONObject();
                data.put("imGroupId", groupId);
                List<JSONObject> mutesList = new ArrayList<>();
                // Each muted member is looked up in turn, so a list of n users costs n blocking
                // lookups before the event goes out.
                for (int i = 0; i < mutes.size(); i++) {
                    mutesList.add(getUserById(mutes.get(i)));
                }
                data.put("mutes", mutesList);
                result.put("data", data);
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void onMuteListRemoved(String groupId, List<String> mutes) {
                //移除禁言
                result.put("event", "onMuteListRemoved");
                JSONObject data = new JSONObject();
                data.put("imGroupId", groupId);
                List<JSONObject> mutesList = new ArrayList<>();
                for (int i = 0; i < mutes.size(); i++) {
                    mutesList.add(getUserById(mutes.get(i)));
                }
                data.put("mutes", mutesList);
                result.put("data", data);
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void onWhiteListAdded(String groupId, List<String> whitelist) {
                //白名单
            }

            @Override
            public void onWhiteListRemoved(String groupId, List<String> whitelist) {
                //移除白名单
            }

            @Override
            public void onAllMemberMuteStateChanged(String groupId, boolean isMuted) {
                //全员禁言
                result.put("event", "onAllMemberMuteStateChanged");
                JSONObject data = new JSONObject();
                data.put("imGroupId", groupId);
                data.put("isMuted", isMuted);
                result.put("data", data);
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void onAdminAdded(String groupId, String administrator) {
                //增加群管理员
                result.put("event", "onAdminAdded");
                JSONObject data = new JSONObject();
                data.put("imGroupId", groupId);
                data.put("admin", getUserById(administrator));
                result.put("data", data);
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void onAdminRemoved(String groupId, String administrator) {
                //移除群管理员
                result.put("event", "onAdminRemoved");
                JSONObject data = new JSONObject();
                data.put("imGroupId", groupId);
                data.put("admin", getUserById(administrator));
                result.put("data", data);
                callback.invokeAndKeepAlive(result);
            }


            @Override
            public void onOwnerChanged(String groupId, String newOwner, String oldOwner) {
                //群所有权移交回调
                result.put("event", "onOwnerChanged");
                JSONObject data = new JSONObject();
                data.put("imGroupId", groupId);
                // Only the new owner is looked up and sent as master; oldOwner is not forwarded.
                data.put("master", getUserById(newOwner));
                result.put("data", data);
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void onMemberJoined(String groupId, String member) {
                //增加群成员
                result.put("event", "onMemberJoined");
                JSONObject data = new JSONObject();
                data.put("imGroupId", groupId);
                data.put("member", getUserById(member));
                result.put("data", data);
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void onMemberExited(String groupId, String member) {
                //群成员退出
                result.put("event", "onMemberExited");
                JSONObject data = new JSONObject();
                data.put("imGroupId", groupId);
                data.put("member", getUserById(member));
                result.put("data", data);
                callback.invokeAndKeepAlive(result);
            }

            @Override
            public void onAnnouncementChanged(String groupId, String announcement) {
            }

            @Override
            public void onSharedFileAdded(String groupId, EMMucSharedFile sharedFile) {
            }

            @Override
            public void onSharedFileDeleted(String groupId, String fileId) {
            }
        });
    }

    /**
     * 根据用户ID 远程获取用户信息
     */
    private JSONObject getUserById(final String userId) {
        // Looks up one user's profile and returns {id, name, avatar}; name and avatar are set only
        // when the lookup succeeds and finds the user, otherwise only id is present. The caller's
        // thread waits for the answer through the monitor handshake below.
        final JSONObject user = new JSONObject();
        user.put("id", userId);
        Object obj = new Object();
        // Holding the monitor while the lookup starts means the callback's synchronized block
        // waits until wait() releases it, so the notify is not issued early. Both outcomes notify.
        synchronized (obj) {
        String[] userIds = {userId};
        EMClient.getInstance().userInfoManager().fetchUserInfoByUserId(userIds,
                new EMValueCallBack<Map<String, EMUserInfo>>() {
                    @Override
                    public void onSuccess(Map<String, EMUserInfo> map) {
                        EMUserInfo u = map.get(userId);
                        if (u != null) {
                            user.put("name", u.getNickname());
                            user.put("avatar", u.getAvatarUrl());
                        }
                        synchronized (obj) {
                            obj.notify();
                        }
                    }

                    @Override
                    public void onError(int code, String error) {
                        synchronized (obj) {
                            obj.notify();
                        }
                    }
                });
            try {
                obj.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return user;
    }

    /**
     * 读取会话的扩展字段
     */
    private Map<String, String> getExtFromConversation(String to) {
        // Gives back an empty map, never null, when the conversation is missing or its ext is null
        // or empty, so callers can use containsKey and get directly. Otherwise the ext JSON is
        // parsed; for example, '{"top":"1","time":"500"}' gives top→"1" and time→"500".
        HashMap<String, String> defaultMap = new HashMap<>();
        //如果会话不存在，直接返回
        if (!isConversationExist(to)) {
            return defaultMap;
        }
        //根据 to 获取会话
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(to);
        //会话的ext字段采用json字符串格式，通过 conversation.setExtField 进行设置，获取时将字符串转换为json对象即可
        return JSONObject.parseObject(
                (conversation.getExtField() != null && !"".equals(conversation.getExtField()))
                        ? conversation.getExtField()
                        : "{}", HashMap.class);
    }

    /**
     * 消息结构化
     */
    private JSONObject formatMessage(EMMessage message) {
        // Turns a message into {id, cId, time, ext}, with ext built from the custom body's params.
        // A null message gives {}, which getConversationList relies on for empty conversations.
        // cId comes from the message's attributes and is null when none was set.
        JSONObject m = new JSONObject();
        if (message == null) {
            return m;
        }
        m.put("id", message.getMsgId());
        Map<String, Object> ext = message.ext();
        m.put("cId", ext.get("cId"));
        m.put("time", ext.get("cId"));
        // The body is read as a custom message body.
        m.put("ext", getExtFromParams(((EMCustomMessageBody) message.getBody()).getParams()));
        return m;
    }

    /**
     * 将扩展字段类型从 Map<String, String> 转换为 JSONObject 类型
     */
    private JSONObject getExtFromParams(Map<String, String> params) {
        // A null params map gives an empty object rather than failing.
        JSONObject obj = new JSONObject();
        if (params == null) {
            return obj;
        }
        for (String key : params.keySet()) {
            obj.put(key, params.get(key));
        }
        return obj;
    }

    /**
     * 将扩展字段类型从 JSONObject 转换为 Map<String, String> 类型
     */
    private Map<String, String> getParamsFromExt(JSONObject ext) {
        // Each value is turned into a string with String.valueOf: the number 5 becomes "5", a
        // nested object becomes its JSON text, and a null value becomes "null".
        Map<String, String> params = new HashMap<>();
        for (String key : ext.keySet()) {
            params.put(key, String.valueOf(ext.get(key)));
        }
        return params;
    }

    /**
     * 检查指定会话是否存在
     */
    private Boolean isConversationExist(String to) {
        // getConversation with only an id returns null for a conversation that is not stored
        // locally; every existence check in this class goes through here.
        return EMClient.getInstance().chatManager().getConversation(to) != null;
    }

    //按扩展字段中的 time 降序冒泡排序
    private void sortConversation(List<EMConversation> list) {
        // Bubble sort, descending by the ext time; a missing time counts as 0. Because the
        // comparison is a strict <, entries with equal times keep their order. Example: times [0,
        // 300, 200]. In pass 1, 0<300 swaps to [300, 0, 200], then 0<200 swaps to [300, 200, 0].
        // In pass 2, 300<200 is false, so nothing moves.
        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = 0; j < list.size() - 1 - i; j++) {
                //比较相邻元素值
                EMConversation firstEmc = list.get(j);
                EMConversation secondEmc = list.get(j + 1);
                // The ext is re-read and re-parsed for both neighbours on every comparison, about
                // n²/2 parses for n conversations.
                Map<String, String> firstExt = getExtFromConversation(firstEmc.conversationId());
                Map<String, String> secondExt = getExtFromConversation(secondEmc.conversationId());
                long firstTime = Long.parseLong(
                        firstExt.containsKey("time") ? firstExt.get("time") : "0");
                long secondTime = Long.parseLong(
                        secondExt.containsKey("time") ? secondExt.get("time") : "0");
                if (firstTime < secondTime) {
                    list.set(j, secondEmc);
                    list.set(j + 1, firstEmc);
                }
            }
        }
    }
}
