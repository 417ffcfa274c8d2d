// Stand-in for the chat SDK (not served): one conversation of the signed-in user, its messages
// kept in memory oldest first.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    /**
     * Only single and group chats exist here, while the SDK's conversation types also include chat
     * rooms.
     */
    public enum EMConversationType { Chat, GroupChat }

    private final String id;
    private final EMConversationType type;
    private final List<EMMessage> messages = new ArrayList<>();
    private String extField = "";

    EMConversation(String id, EMConversationType type) {
        this.id = id;
        this.type = type;
    }

    public String conversationId() {
        return id;
    }

    public boolean isGroup() {
        return type == EMConversationType.GroupChat;
    }

    public String getExtField() {
        return extField;
    }

    public void setExtField(String extField) {
        this.extField = extField;
    }

    public int getUnreadMsgCount() {
        return (int) messages.stream().filter(m -> m.unread).count();
    }

    public EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Up to pageSize messages before startMsgId, or the newest ones when it is null or empty. */
    public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        int end = startMsgId == null || startMsgId.isEmpty() ? messages.size() : indexOf(startMsgId);
        return new ArrayList<>(messages.subList(Math.max(0, end - pageSize), Math.max(0, end)));
    }

    public int getAllMsgCount() {
        return messages.size();
    }

    public List<EMMessage> getAllMessages() {
        return new ArrayList<>(messages);
    }

    public EMMessage getMessage(String msgId, boolean markAsRead) {
        int i = indexOf(msgId);
        if (i < 0) {
            return null;
        }
        if (markAsRead) {
            messages.get(i).unread = false;
        }
        return messages.get(i);
    }

    public boolean appendMessage(EMMessage message) {
        return messages.add(message);
    }

    public boolean updateMessage(EMMessage message) {
        int i = indexOf(message.getMsgId());
        if (i >= 0) {
            messages.set(i, message);
        }
        return i >= 0;
    }

    public void removeMessage(String msgId) {
        messages.removeIf(m -> m.getMsgId().equals(msgId));
    }

    public void clearAllMessages() {
        messages.clear();
    }

    public void markMessageAsRead(String msgId) {
        getMessage(msgId, true);
    }

    public void markAllMessagesAsRead() {
        messages.forEach(m -> m.unread = false);
    }

    private int indexOf(String msgId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(msgId)) {
                return i;
            }
        }
        return -1;
    }
}
