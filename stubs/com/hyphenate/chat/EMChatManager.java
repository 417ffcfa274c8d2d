// Stand-in for the chat SDK and its server (not served): each user's conversations kept in
// memory, and messages that the server checks, then queues for their recipients until they sign in
// and hands on in batches.
package com.hyphenate.chat;

import com.alibaba.fastjson.JSONObject;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class EMChatManager {
    private final Map<String, Map<String, EMConversation>> stores = new HashMap<>();
    private final Map<String, List<Runnable>> pending = new HashMap<>();
    private final List<EMMessageListener> listeners = new ArrayList<>();
    private static final BiConsumer<EMMessageListener, List<EMMessage>> RECEIVED = EMMessageListener::onMessageReceived,
            COMMANDS = EMMessageListener::onCmdMessageReceived, RECALLED = EMMessageListener::onMessageRecalled;
    /** What is being handed on and the listener call that takes it. */
    private final List<EMMessage> batch = new ArrayList<>();
    private BiConsumer<EMMessageListener, List<EMMessage>> batchCall;

    private Map<String, EMConversation> store() {
        String user = EMClient.getInstance().currentUser;
        return user == null ? new HashMap<>() : stores.computeIfAbsent(user, k -> new HashMap<>());
    }

    /** The store lives in memory for the process, so it is loaded already. */
    public void loadAllConversations() {
    }

    public Map<String, EMConversation> getAllConversations() {
        return new HashMap<>(store());
    }

    public EMConversation getConversation(String id) {
        return store().get(id);
    }

    public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        Map<String, EMConversation> store = store();
        if (createIfNotExists && !store.containsKey(id)) {
            store.put(id, new EMConversation(id, type));
        }
        return store.get(id);
    }

    /**
     * The deleteMessages flag is ignored here, so the messages always go with the conversation,
     * whereas the SDK keeps the stored messages when the flag is false.
     */
    public boolean deleteConversation(String id, boolean deleteMessages) {
        return store().remove(id) != null;
    }

    public void updateMessage(EMMessage message) {
        EMConversation conversation = getConversation(message.conversationId());
        if (conversation != null) {
            conversation.updateMessage(message);
        }
    }

    public void addMessageListener(EMMessageListener listener) {
        listeners.add(listener);
    }

    /** Stores a custom message, then answers through its status callback as the server would. */
    public void sendMessage(EMMessage message) {
        message.from = EMClient.getInstance().currentUser;
        if (message.type == EMMessage.Type.CUSTOM) {
            getConversation(message.conversationId(), message.conversationType(), true).appendMessage(message);
        }
        List<String> recipients;
        try {
            recipients = recipients(message);
        } catch (HyphenateException e) {
            if (message.callback != null) {
                message.callback.onError(e.getErrorCode(), e.getDescription());
            }
            return;
        }
        for (String recipient : recipients) {
            EMMessage copy = message.copy();
            queue(recipient, () -> receive(copy));
        }
        if (message.callback != null) {
            message.callback.onSuccess();
        }
        deliver();
    }

    public void recallMessage(EMMessage message) throws HyphenateException {
        String user = EMClient.getInstance().currentUser;
        if (message == null || user == null || !user.equals(message.from)) {
            throw new HyphenateException(500, "the message can't be recalled");
        }
        List<String> recipients = recipients(message);
        EMConversation conversation = getConversation(message.conversationId());
        if (conversation != null) {
            conversation.removeMessage(message.getMsgId());
        }
        for (String recipient : recipients) {
            EMMessage copy = message.copy();
            queue(recipient, () -> recalled(copy));
        }
        deliver();
    }

    /** Whom the server hands the message on to, or why it refuses it. */
    private List<String> recipients(EMMessage message) throws HyphenateException {
        EMClient client = EMClient.getInstance();
        String user = client.user();
        String to = message.getTo();
        if (message.getChatType() == EMMessage.ChatType.GroupChat) {
            JSONObject group = client.group(to);
            if (group.getJSONArray("muted").contains(user)) {
                throw new HyphenateException(215, "muted in this group");
            }
            List<String> members = group.getJSONArray("members").toJavaList(String.class);
            members.remove(user);
            return members;
        }
        if (client.account(to) == null) {
            throw new HyphenateException(204, "user not found");
        }
        if (!client.contactManager().getAllContactsFromServer().contains(to)) {
            throw new HyphenateException(221, "not a contact");
        }
        if (client.contactManager().blacklist(to).contains(user)) {
            throw new HyphenateException(210, "blocked by the recipient");
        }
        return Collections.singletonList(to);
    }

    private void queue(String user, Runnable push) {
        pending.computeIfAbsent(user, k -> new ArrayList<>()).add(push);
    }

    /** Hands the signed-in user what the server holds for them, one batch for each run of a kind. */
    void deliver() {
        List<Runnable> due = pending.remove(EMClient.getInstance().currentUser);
        if (due != null) {
            due.forEach(Runnable::run);
            flush();
        }
    }

    private void hand(EMMessage message, BiConsumer<EMMessageListener, List<EMMessage>> call) {
        if (call != batchCall) {
            flush();
            batchCall = call;
        }
        batch.add(message);
    }

    private void flush() {
        if (!batch.isEmpty()) {
            List<EMMessage> messages = new ArrayList<>(batch);
            batch.clear();
            listeners.forEach(l -> batchCall.accept(l, messages));
        }
    }

    private void receive(EMMessage copy) {
        if (copy.type == EMMessage.Type.CMD) {
            hand(copy, COMMANDS);
            return;
        }
        getConversation(copy.conversationId(), copy.conversationType(), true).appendMessage(copy);
        hand(copy, RECEIVED);
    }

    private void recalled(EMMessage copy) {
        EMConversation conversation = getConversation(copy.conversationId());
        if (conversation != null) {
            conversation.removeMessage(copy.getMsgId());
        }
        hand(copy, RECALLED);
    }
}
