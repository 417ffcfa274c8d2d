/*
 * Exercises HxIm's JS methods through HostExample.call, with the in-memory EMClient and
 * EMChatManager playing the chat server and its account, contact and group data. Every test starts
 * from setUp: a fresh Activity, then initIM. Helpers build option strings in the JS object syntax
 * that fastjson accepts, collect answers after a JSON round trip, and pick fields out of
 * conversation and message lists. Many tests sign one user in, act, then sign another in, because
 * EMClient.login is what hands over whatever the server queued for that user.
 */
package uni.dcloud.io.uniplugin_hxim;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hyphenate.chat.EMClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives HxIm as the uni-app host does, through the stand-ins' server data (stubs/server.json). */
@RunWith(RobolectricTestRunner.class)
public class HxImTest {
    /**
     * An ext entry whose value is itself a JSON text naming the sender. send adds it to every
     * message; append leaves it out.
     */
    private static final String ALICE = "from:\"{'name':'Alice'}\"";
    private final HostExample host = new HostExample();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        host.start();
        activity = (Activity) host.module.mUniSDKInstance.getContext();
        // Each test counts on starting with no one signed in and nothing stored. EMClient.init
        // gives that by reloading server.json and replacing the managers, since the client is one
        // instance for the whole process.
        call("initIM {appKey:'demo#hxim',restUrl:'http://localhost:8080'}");
    }

    /** Each answer of a JS call, read back from its JSON as JS would get it. */
    private List<Object> answers(String line) throws Exception {
        List<Object> answers = new ArrayList<>();
        // Serialising and reparsing turns Java maps and lists into JSONObject and JSONArray, and
        // numbers within int range into Integer, which is why assertions compare with 0 and 1
        // rather than 0L.
        host.call(line, answer -> answers.add(JSON.parse(JSON.toJSONString(answer))));
        return answers;
    }

    private <T> T call(String line) throws Exception {
        List<Object> answers = answers(line);
        // Only the first answer counts and later ones are dropped. The result is null when the
        // method neither returned a value nor answered before call returned. The cast is
        // unchecked, so a wrong T shows up as a ClassCastException where the result is used.
        return answers.isEmpty() ? null : (T) answers.get(0);
    }

    private void login(String user) throws Exception {
        assertEquals(true, this.<JSONObject>call("login {user:'" + user + "',password:'pw'}").get("success"));
    }

    private JSONObject send(String to, String content, long cId) throws Exception {
        // isGroup follows the first letter of to, so "g1" goes as a group chat and "bob" as a
        // single chat. to and content sit inside single quotes, so neither may contain one.
        return call("sendMessage {to:'" + to + "',isGroup:" + to.startsWith("g") + ",cId:" + cId
                + ",ext:{content:'" + content + "'," + ALICE + "}}");
    }

    /**
     * Appended messages are kept for the signed-in user only: the tests find them listed without a
     * status, and never refused, even in a group where the sender is muted.
     */
    private void append(String to, String content, long cId) throws Exception {
        call("appendMessage {to:'" + to + "',isGroup:" + to.startsWith("g") + ",cId:" + cId
                + ",ext:{content:'" + content + "'}}");
    }

    private List<Object> contents(String conversationId) throws Exception {
        JSONArray messages = call("getMessageList {id:'" + conversationId + "'}");
        List<Object> contents = new ArrayList<>();
        messages.forEach(m -> contents.add(((JSONObject) m).getJSONObject("ext").get("content")));
        return contents;
    }

    private List<Object> conversationIds() throws Exception {
        JSONArray conversations = call("getConversationList");
        List<Object> ids = new ArrayList<>();
        conversations.forEach(c -> ids.add(((JSONObject) c).get("id")));
        return ids;
    }

    /**
     * Returns null when no listed conversation has that id, so a caller that chains a get on the
     * result fails with a NullPointerException.
     */
    private JSONObject conversation(String id) throws Exception {
        JSONArray conversations = call("getConversationList");
        for (Object c : conversations) {
            if (id.equals(((JSONObject) c).get("id"))) {
                return (JSONObject) c;
            }
        }
        return null;
    }

    /** Runs a step off the main thread, as the host runs uiThread = false calls, failing if it hangs. */
    private <T> T within(Callable<T> step) throws Exception {
        // Uses a new single-thread executor for each step. If get times out after 10 seconds, the
        // TimeoutException fails the test and shutdownNow interrupts the stuck step; an exception
        // thrown by the step arrives wrapped in an ExecutionException.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return thread.submit(step).get(10, TimeUnit.SECONDS);
        } finally {
            thread.shutdownNow();
        }
    }

    @Test
    public void startsThenSignsInAndOut() throws Exception {
        // An empty password makes EMClient.login answer with error 202, which the test expects to
        // come back as success false plus a message.
        JSONObject refused = call("login {user:'alice',password:''}");
        assertEquals(false, refused.get("success"));
        assertNotNull(refused.get("msg"));
        login("alice");
        assertEquals(true, this.<JSONObject>call("logout").get("success"));
    }

    @Test
    public void conversationListNamesEachTarget() throws Exception {
        login("alice");
        append("bob", "to Bob", 1);
        append("g1", "to hikers", 2);
        append("nobody", "to no one", 3);
        // This lookup also runs off the main thread, to check that getConversationList completes
        // there within 10 seconds.
        JSONObject bob = within(() -> conversation("bob"));
        assertEquals("single", bob.get("chatType"));
        assertEquals("Bob", bob.getJSONObject("target").get("name"));
        assertEquals("https://example.com/bob.png", bob.getJSONObject("target").get("avatar"));
        assertEquals("to Bob", bob.getJSONObject("latestMsg").getJSONObject("ext").get("content"));
        assertEquals(0, bob.get("unread"));
        JSONObject group = conversation("g1");
        assertEquals("group", group.get("chatType"));
        assertEquals("Hikers", group.getJSONObject("target").get("name"));
        // For an id with no name or avatar to show, the target is expected to hold the id alone.
        assertEquals(JSON.parse("{id:'nobody'}"), conversation("nobody").get("target"));
    }

    @Test
    public void pinningPutsConversationsFirstNewestFirst() throws Exception {
        login("alice");
        append("dave", "d", 1);
        append("bob", "b", 2);
        append("carol", "c", 3);
        call("onTop {id:'bob'}");
        // The 2 ms pauses keep the two pins' times apart; the later pin sorts first, so the two
        // pins must not share a millisecond.
        Thread.sleep(2);
        call("onTop {id:'carol'}");
        // bob was pinned first, then carol: pinned conversations lead with the newest pin first,
        // and the unpinned dave follows.
        assertEquals(Arrays.asList("carol", "bob", "dave"), conversationIds());
        Thread.sleep(2);
        call("removeOnTop {id:'carol'}");
        // Once unpinned, carol drops below bob but stays ahead of dave, because its message was
        // appended after dave's.
        assertEquals(Arrays.asList("bob", "carol", "dave"), conversationIds());
    }

    @Test
    public void deletesConversation() throws Exception {
        login("alice");
        append("bob", "b", 1);
        assertEquals(true, this.<JSONObject>call("deleteConversation {user:'bob'}").get("success"));
        assertEquals(0, conversationIds().size());
    }

    @Test
    public void messageListPagesBackTenBeforeStart() throws Exception {
        login("alice");
        for (int i = 1; i <= 12; i++) {
            append("bob", "m" + i, i);
        }
        JSONArray page = call("getMessageList {id:'bob'}");
        // With twelve messages m1 to m12 and no start, the page holds the newest ten, m3 to m12,
        // oldest first, so index 0 is m3.
        assertEquals(10, page.size());
        assertEquals("m3", page.getJSONObject(0).getJSONObject("ext").get("content"));
        // With start set to m3's id, the page holds what came before it, m1 and m2, so it has two
        // messages and ends with m2.
        JSONArray older = call("getMessageList {id:'bob',start:'" + page.getJSONObject(0).get("id") + "'}");
        assertEquals(2, older.size());
        assertEquals("m2", older.getJSONObject(1).getJSONObject("ext").get("content"));
    }

    @Test
    public void sentMessageReachesTheRecipient() throws Exception {
        login("alice");
        JSONObject sent = send("bob", "hi", 1);
        assertEquals("success", sent.get("status"));
        assertEquals("hi", sent.getJSONObject("data").getJSONObject("ext").get("content"));
        JSONArray stored = call("getMessageList {id:'bob'}");
        assertEquals("success", stored.getJSONObject(0).get("status"));
        call("logout");
        // Signing bob in runs EMChatManager.deliver, which appends the message queued for him to
        // his conversation with alice; that message counts as one unread.
        login("bob");
        JSONObject alice = conversation("alice");
        assertEquals(1, alice.get("unread"));
        assertEquals("Alice", alice.getJSONObject("target").get("name"));
        assertEquals("hi", alice.getJSONObject("latestMsg").getJSONObject("ext").get("content"));
    }

    @Test
    public void messageToNonFriendFailsOnceAndIsNotSent() throws Exception {
        login("alice");
        // dave is not among alice's contacts, so EMChatManager.recipients throws 221 before
        // anything is queued. The test expects exactly one fail answer and no conversation for
        // dave.
        List<Object> answers = answers("sendMessage {to:'dave',cId:1,ext:{content:'hi'}}");
        assertEquals(1, answers.size());
        assertEquals("fail", ((JSONObject) answers.get(0)).get("status"));
        assertEquals(221, ((JSONObject) answers.get(0)).get("code"));
        call("logout");
        login("dave");
        assertEquals(0, conversationIds().size());
    }

    @Test
    public void mutedGroupMessageIsDroppedLocally() throws Exception {
        login("carol");
        // carol is muted in g1, so the server check throws 215. The chat manager stores a custom
        // message before that check, yet the test expects the refused message to be gone, leaving
        // no conversation.
        assertEquals(215, send("g1", "first", 1).get("code"));
        assertEquals(0, conversationIds().size());
        // Appending still works while muted, and after a second refused send this is the only
        // message listed.
        append("g1", "kept", 2);
        assertEquals(215, send("g1", "second", 3).get("code"));
        assertEquals(Arrays.asList("kept"), contents("g1"));
    }

    @Test
    public void appendedMessageIsStoredWithoutStatus() throws Exception {
        login("alice");
        JSONObject appended = call("appendMessage {to:'bob',cId:7,ext:{content:'draft'}}");
        assertEquals(true, appended.get("success"));
        JSONObject message = this.<JSONArray>call("getMessageList {id:'bob'}").getJSONObject(0);
        assertEquals("draft", message.getJSONObject("ext").get("content"));
        // getLongValue reads cId whether the round trip made it an Integer or a Long.
        assertEquals(7L, message.getLongValue("cId"));
        assertFalse(message.containsKey("status"));
    }

    @Test
    public void updatesMessageByIdOrByCId() throws Exception {
        login("alice");
        append("bob", "one", 1);
        append("bob", "two", 2);
        String id = this.<JSONArray>call("getMessageList {id:'bob'}").getJSONObject(0).getString("id");
        JSONObject byId = call("updateMessage {id:'bob',msgId:'" + id + "',ext:{content:'edited'}}");
        assertEquals(true, byId.get("success"));
        // With an empty msgId the message is found by cId instead; cId 2 is the second appended
        // message, "two".
        JSONObject byCId = call("updateMessage {id:'bob',msgId:'',cId:2,ext:{content:'by cId'}}");
        assertEquals(true, byCId.get("success"));
        assertEquals(Arrays.asList("edited", "by cId"), contents("bob"));
    }

    @Test
    public void deletesOneMessageOrClearsHistory() throws Exception {
        login("alice");
        append("bob", "one", 1);
        append("bob", "two", 2);
        String id = this.<JSONArray>call("getMessageList {id:'bob'}").getJSONObject(0).getString("id");
        call("deleteMessage {id:'bob',msgId:'" + id + "'}");
        assertEquals(Arrays.asList("two"), contents("bob"));
        // Without msgId the whole history is cleared, yet the conversation stays listed with a
        // latest message.
        call("deleteMessage {id:'bob'}");
        assertEquals(0, contents("bob").size());
        JSONObject latest = conversation("bob").getJSONObject("latestMsg").getJSONObject("ext");
        assertEquals("two", latest.get("content"));
        assertEquals("action", latest.get("type"));
    }

    @Test
    public void recallSendsATipNamingTheSender() throws Exception {
        login("alice");
        String id = send("bob", "oops", 1).getJSONObject("data").getString("id");
        // alice sent this message, so EMChatManager.recallMessage accepts it, removes it from her
        // store and queues the recall for bob. Her list is then expected to hold only the tip
        // naming Alice.
        assertEquals(true, this.<JSONObject>call("recallMessage {id:'bob',msgId:'" + id + "'}").get("success"));
        assertEquals(Arrays.asList("Alice撤回一条消息"), contents("bob"));
        assertEquals(false, this.<JSONObject>call("recallMessage {id:'bob',msgId:'none'}").get("success"));
    }

    @Test
    public void markingReadLowersUnread() throws Exception {
        login("alice");
        String first = send("bob", "one", 1).getJSONObject("data").getString("id");
        send("bob", "two", 2);
        call("logout");
        login("bob");
        // Both messages were queued for bob and arrive when he signs in, giving 2 unread. Marking
        // the first by msgId leaves 1; leaving msgId out marks the whole conversation read,
        // leaving 0.
        assertEquals(2, conversation("alice").get("unread"));
        call("markMessageAsRead {id:'alice',msgId:'" + first + "'}");
        assertEquals(1, conversation("alice").get("unread"));
        call("markMessageAsRead {id:'alice'}");
        assertEquals(0, conversation("alice").get("unread"));
    }

    @Test
    public void checksFriends() throws Exception {
        login("alice");
        assertEquals(true, call("isFriend {user:'bob'}"));
        assertEquals(false, call("isFriend {user:'dave'}"));
    }

    @Test
    public void keepsTheBlacklist() throws Exception {
        login("bob");
        assertEquals(true, this.<JSONObject>call("addUserToBlackList {user:'alice'}").get("success"));
        assertEquals(true, call("isInBlackList {user:'alice'}"));
        assertEquals(JSON.parse("[{id:'alice',name:'Alice',avatar:'https://example.com/alice.png'}]"),
                call("getBlackList"));
        // Blacklisting an id with no account is expected to fail with a message.
        JSONObject unknown = call("addUserToBlackList {user:'nobody'}");
        assertEquals(false, unknown.get("success"));
        assertNotNull(unknown.get("msg"));
        assertEquals(true, this.<JSONObject>call("removeUserFromBlackList {user:'alice'}").get("success"));
        assertEquals(false, call("isInBlackList {user:'alice'}"));
    }

    @Test
    public void ringVibratesOnlyOutsideNormalMode() throws Exception {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        call("ring");
        // In the normal ringer mode ring must not vibrate; in vibrate mode it must vibrate for
        // 1000 ms.
        assertFalse(shadowOf(vibrator).isVibrating());
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        call("ring");
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void asksForAndChecksRecordPermission() throws Exception {
        call("getRecordPermission");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // checkRecordPermission is expected to answer 0 until the application grants RECORD_AUDIO,
        // and 1 after.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        assertEquals(0, (int) call("checkRecordPermission"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(1, (int) call("checkRecordPermission"));
    }

    @Test
    public void postsANotification() throws Exception {
        call("sendNotify {title:'T',content:'C'}");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("T", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("C", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void listenPassesOnEachEvent() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // listen is called before any login and its callback is kept, so every later event is
        // added to events in the order it fires.
        host.call("listen", event -> events.add(JSON.parseObject(JSON.toJSONString(event))));
        login("alice");
        String id = send("bob", "hi", 1).getJSONObject("data").getString("id");
        send("bob", "again", 2);
        call("sendActionMessage {id:'bob',action:'typing',isGroup:false}");
        call("sendActionMessage {id:'bob',action:'seen'}");
        call("recallMessage {id:'bob',msgId:'" + id + "'}");
        call("logout");
        login("bob");
        // With bob signed in, the contact listener is called directly, as a server push would call
        // it, once on the test thread and once off it. "nobody" is expected to come through with
        // only its id.
        EMClient.getInstance().contactManager().listener.onContactAdded("carol");
        within(() -> {
            EMClient.getInstance().contactManager().listener.onContactAdded("nobody");
            return null;
        });
        // A mute push for carol in g1, sent through the first registered group listener.
        EMClient.getInstance().groupManager().listeners.get(0).onMuteListAdded("g1", Arrays.asList("carol"), 0);
        List<Object> names = new ArrayList<>();
        events.forEach(e -> names.add(e.get("event")));
        // bob's login fires onConnected and then hands over his queue, which EMChatManager batches
        // by kind: two received, two commands, the recall, then one more received. Each message is
        // still expected as its own event.
        assertEquals(Arrays.asList("onConnected", "onDisconnected", "onConnected", "onMessageReceived",
                "onMessageReceived", "onCmdMessageReceived", "onCmdMessageReceived", "onMessageRecalled",
                "onMessageReceived", "onContactAdded", "onContactAdded", "onMuteListAdded"), names);
        assertEquals("hi", events.get(3).getJSONObject("data").getJSONObject("message").getJSONObject("ext").get("content"));
        assertEquals("again", events.get(4).getJSONObject("data").getJSONObject("message").getJSONObject("ext").get("content"));
        assertEquals("typing", events.get(5).getJSONObject("data").get("action"));
        assertEquals("seen", events.get(6).getJSONObject("data").get("action"));
        assertEquals(id, events.get(7).getJSONObject("data").getJSONObject("message").get("id"));
        assertEquals("Carol", events.get(9).getJSONObject("data").getJSONObject("contact").get("name"));
        assertEquals(JSON.parse("{id:'nobody'}"), events.get(10).getJSONObject("data").get("contact"));
        JSONObject mute = events.get(11).getJSONObject("data");
        assertEquals("g1", mute.get("imGroupId"));
        assertEquals("Carol", mute.getJSONArray("mutes").getJSONObject(0).get("name"));
    }
}
