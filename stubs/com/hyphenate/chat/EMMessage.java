// Stand-in for the chat SDK (not served): a message with a unique id, sender, recipient, chat
// type, body and attributes.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class EMMessage {
    /**
     * Only the custom and cmd kinds exist here, while the SDK's Type also has text, image, voice,
     * video, location and file.
     */
    public enum Type { CUSTOM, CMD }

    /**
     * There is no ChatRoom value here, unlike the SDK's ChatType.
     */
    public enum ChatType { Chat, GroupChat }

    private static final AtomicLong NEXT_ID = new AtomicLong(1000);

    final Type type;
    private final String msgId;
    String from;
    private String to;
    private ChatType chatType = ChatType.Chat;
    private EMMessageBody body;
    private final Map<String, Object> attributes = new HashMap<>();
    /** True for a copy that reached its recipient. */
    boolean received;
    boolean unread;
    EMCallBack callback;

    private EMMessage(Type type, String msgId) {
        this.type = type;
        this.msgId = msgId;
    }

    /**
     * The sender is left unset here, while the SDK's factory fills it with the signed-in user.
     */
    public static EMMessage createSendMessage(Type type) {
        return new EMMessage(type, String.valueOf(NEXT_ID.incrementAndGet()));
    }

    /** The recipient's copy: same id, its own body params and attributes, unread. */
    EMMessage copy() {
        EMMessage copy = new EMMessage(type, msgId);
        copy.from = from;
        copy.to = to;
        copy.chatType = chatType;
        copy.body = body;
        if (body instanceof EMCustomMessageBody) {
            EMCustomMessageBody custom = new EMCustomMessageBody(((EMCustomMessageBody) body).event);
            custom.setParams(new HashMap<>(((EMCustomMessageBody) body).getParams()));
            copy.body = custom;
        }
        copy.attributes.putAll(attributes);
        copy.received = true;
        copy.unread = true;
        return copy;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    /** A group's messages sit under the group; a single chat's under the other party. */
    public String conversationId() {
        return chatType == ChatType.GroupChat || !received ? to : from;
    }

    EMConversation.EMConversationType conversationType() {
        return chatType == ChatType.GroupChat
                ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public void setBody(EMMessageBody body) {
        this.body = body;
    }

    public void setAttribute(String name, long value) {
        attributes.put(name, value);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getStringAttribute(String name) throws HyphenateException {
        return String.valueOf(attribute(name));
    }

    public long getLongAttribute(String name) throws HyphenateException {
        return ((Number) attribute(name)).longValue();
    }

    private Object attribute(String name) throws HyphenateException {
        if (!attributes.containsKey(name)) {
            throw new HyphenateException(500, "no attribute " + name);
        }
        return attributes.get(name);
    }

    public Map<String, Object> ext() {
        return attributes;
    }

    public void setMessageStatusCallback(EMCallBack callback) {
        this.callback = callback;
    }
}
