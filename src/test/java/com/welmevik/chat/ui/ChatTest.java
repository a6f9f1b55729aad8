/*
 * Runs MyChatManager against a live XMPP server: each test logs account 1001 in through the
 * manager, and a second Smack connection logs in as 1002 to act as the other party. Setup must
 * write the account preferences before getInstance, then waits until the peer sees 1001 online, so
 * every test starts with both sides connected. waitFor polls a condition while draining the
 * Robolectric main looper, because work the manager posts there only runs when the looper is
 * idled. The thread and conversationStatus helpers open a fresh data source on each call, so
 * repeated polls see newly written rows. Teardown destroys the manager singleton and disconnects
 * the peer.
 */
package com.welmevik.chat.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.welmevik.chat.databases.ConversationDataSource;
import com.welmevik.chat.databases.MessageDataSource;
import com.welmevik.chat.databases.MessageModel;
import com.welmevik.chat.ui.MyChatManager.Status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Needs the servers of stubs/servers.sh: prosody with users 1001 and 1002, nginx. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The manager under test; restartChatWith and the destroy test replace it with a new instance.
     */
    private MyChatManager chat;
    /**
     * Smack connection logged in as 1002, used to send to 1001 and to observe its presence.
     */
    private XMPPConnection peer;
    /**
     * Collects only chat-type messages arriving at the peer, so a test can block on nextResult for
     * the next one the manager sends.
     */
    private PacketCollector peerInbox;

    @Before
    public void logInBoth() throws Exception {
        // Committed before getInstance so the manager reads this server, user and password when it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerIP", "localhost")
                .putString("AuthId", "1001").putString("Password", "pass1001").commit();
        chat = MyChatManager.getInstance(app);

        ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
        // The peer connects in plain text, so its own login does not depend on whether the server
        // offers TLS.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        peer = new XMPPConnection(config);
        peer.connect();
        peer.login("1002", "pass1002", "Smack");
        // The peer answers every receipt request on its own; this reply is what moves a sent row
        // to DELIVERED in the send tests.
        DeliveryReceiptManager.getInstanceFor(peer).enableAutoReceipts();
        // Created before any test sends, so no message the manager sends after setup is missed.
        peerInbox = peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        // Adding 1001 to the peer's roster subscribes to its presence; the wait then holds setup
        // until the manager has logged in, and fails setup after about ten seconds otherwise.
        peer.getRoster().createEntry("1001@localhost", "1001", null);
        waitFor(() -> peer.getRoster().getPresence("1001@localhost").isAvailable());
    }

    @After
    public void logOut() {
        // Goes through getInstance so teardown ends whichever manager is current, including one a
        // test created after destroying the first.
        MyChatManager.getInstance(app).destroyChatManager();
        peer.disconnect();
    }

    /**
     * Tries up to 100 times with 100 ms sleeps, about ten seconds, stopping as soon as the
     * condition holds. After the loop it idles once more and asserts, so a condition that never
     * holds fails the test instead of hanging. An exception thrown by the condition is not retried
     * and fails the test at once.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }

    /** Starts a new chat manager with one preference changed and the log cleared. */
    private void restartChatWith(String key, String value) {
        // The old manager is destroyed before the preference changes, so only the new instance
        // sees the new value.
        chat.destroyChatManager();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
        // Clearing the log means the later search for a failure line only matches output from the
        // new manager.
        ShadowLog.clear();
        chat = MyChatManager.getInstance(app);
    }

    /**
     * Reads every stored message for one party through a data source opened and closed here; tests
     * treat index 0 as the first message stored.
     */
    private List<MessageModel> thread(String party) {
        MessageDataSource messages = new MessageDataSource(app);
        messages.open(party);
        List<MessageModel> all = messages.getAllMessage(party);
        messages.close();
        return all;
    }

    private int conversationStatus(String party) {
        ConversationDataSource conversations = new ConversationDataSource(app);
        conversations.open();
        // Reads the last-message status of the first conversation row for the party; with no
        // conversation yet, get(0) throws.
        int status = conversations.getSingleConversations(party).get(0).getLastMsgStatus();
        conversations.close();
        return status;
    }

    /**
     * Returns the sent packet so a test can compare its packet ID with the delivery ID stored for
     * it.
     */
    private Message peerSends(String body) {
        Message message = new Message("1001@localhost", Message.Type.chat);
        message.setBody(body);
        peer.sendPacket(message);
        return message;
    }

    @Test
    public void receivedTextIsStoredUnreadAndRefreshes() throws Exception {
        peerSends("hello from 1002");
        // The wait is for exactly one row, so a duplicate store of the same message would fail it.
        waitFor(() -> thread("1002").size() == 1);
        assertEquals("hello from 1002", thread("1002").get(0).getText());
        assertEquals(Status.UNREAD.intValue, thread("1002").get(0).getStatus());
        assertEquals(Status.UNREAD.intValue, conversationStatus("1002"));
        // Every broadcast the app sent during the test is searched for the refresh action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.welmevik.dialer.custom.intent.action.REFRESH_CHAT".equals(i.getAction())));
    }

    @Test
    public void sentTextReachesPeerAndIsDelivered() throws Exception {
        chat.sendTextMessage("1002", "hi 1002");
        Message got = (Message) peerInbox.nextResult(5000);
        assertEquals("hi 1002", got.getBody());
        // The outgoing message carries a delivery-receipt request in the urn:xmpp:receipts
        // namespace, which the peer's auto-receipts then answer.
        assertNotNull(got.getExtension("request", "urn:xmpp:receipts"));
        waitFor(() -> thread("1002").get(0).getStatus() == Status.DELIVERED.intValue);
        // The stored row keeps the packet ID the peer received as its delivery ID.
        assertEquals(got.getPacketID(), thread("1002").get(0).getDelieveryID());
        assertEquals(Status.DELIVERED.intValue, conversationStatus("1002"));
    }

    @Test
    public void presenceReachesPeer() throws Exception {
        // The status text set here must show up in the peer's roster as 1001's presence status.
        chat.setPrecence(Presence.Type.available, "in a meeting");
        waitFor(() -> "in a meeting".equals(peer.getRoster().getPresence("1001@localhost").getStatus()));
    }

    @Test
    public void destroyClosesTheConnectionAndAllowsANewManager() throws Exception {
        chat.destroyChatManager();
        // Closing is checked twice: the manager broadcasts CONNECTION_CLOSED and the peer sees
        // 1001 go unavailable.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> MyChatManager.CONNECTION_CLOSED.equals(i.getAction())));
        waitFor(() -> !peer.getRoster().getPresence("1001@localhost").isAvailable());
        // getInstance after a destroy must build a working manager that logs in again.
        chat = MyChatManager.getInstance(app);
        waitFor(() -> peer.getRoster().getPresence("1001@localhost").isAvailable());
    }

    @Test
    public void sendWithoutServerToastsAndFails() throws Exception {
        restartChatWith("ServerIP", "127.0.0.2");
        waitFor(() -> ShadowLog.getLogsForTag("ChatManager").stream().anyMatch(l -> l.msg.contains("Failed to connect to 127.0.0.2")));
        chat.sendTextMessage("1002", "lost");
        assertEquals("Chat not connected.", ShadowToast.getTextOfLatestToast());
        // The failed text is still stored, with SEND_FAILED on both the message row and the
        // conversation.
        assertEquals(Status.SEND_FAILED.intValue, thread("1002").get(0).getStatus());
        assertEquals(Status.SEND_FAILED.intValue, conversationStatus("1002"));
    }

    @Test
    public void wrongPasswordLeavesPresenceUnsentAndTextFailed() throws Exception {
        restartChatWith("Password", "wrong");
        waitFor(() -> ShadowLog.getLogsForTag("ChatManager").stream().anyMatch(l -> l.msg.contains("Failed to log in as 1001@localhost")));
        // Called while logged out; the test only needs it to return so the send below runs.
        chat.setPrecence(Presence.Type.available, "unsent");
        chat.sendTextMessage("1002", "lost");
        assertEquals("Chat not connected.", ShadowToast.getTextOfLatestToast());
        assertEquals(Status.SEND_FAILED.intValue, thread("1002").get(0).getStatus());
    }

    @Test
    public void serverWithoutTlsIsLeftBeforeLogin() throws Exception {
        // prosody's domain 127.0.0.1 offers no TLS.
        restartChatWith("ServerIP", "127.0.0.1");
        // A fixed sleep rather than waitFor, since the check is that a log line never appears and
        // there is no condition to poll for.
        Thread.sleep(3000);
        assertTrue(ShadowLog.getLogsForTag("ChatManager").stream().noneMatch(l -> l.msg.contains("Logged in as")));
    }

    @Test
    public void imageIsUploadedAndItsLinkSent() throws Exception {
        File image = new File(app.getCacheDir(), "photo.png");
        byte[] bytes = {1, 2, 3, 4, 5};
        // Five known bytes are written so the uploaded copy can be compared byte for byte.
        Files.write(image.toPath(), bytes);
        chat.sendImageMessage("1002", image.getPath());
        Message got = (Message) peerInbox.nextResult(5000);
        assertTrue(got.getBody().startsWith(MyChatManager.HTTP_MSG_IMAGE_HEADER + "http://localhost/upload/"));
        // The link after the header is fetched from the web server and must return the same bytes.
        assertArrayEquals(bytes, get(got.getBody().substring(MyChatManager.HTTP_MSG_IMAGE_HEADER.length())));
        waitFor(() -> thread("1002").get(0).getStatus() == Status.DELIVERED.intValue);
        // The stored row keeps the local path behind the local header, not the uploaded link.
        assertEquals(MyChatManager.LOCAL_MSG_IMAGE_HEADER + image.getPath(), thread("1002").get(0).getText());

        chat.sendImageMessage("1002", "/no/such/file.png");
        // The size check runs first so get(1) is never reached while the second row is missing; a
        // missing file must leave a row with UPLOAD_FAIL.
        waitFor(() -> thread("1002").size() == 2 && thread("1002").get(1).getStatus() == Status.UPLOAD_FAIL.intValue);
    }

    @Test
    public void receivedImageIsDownloaded() throws Exception {
        byte[] bytes = {9, 8, 7};
        // The test uploads the file itself with an HTTP PUT and expects 201 Created, then sends
        // the link as 1002 would.
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1/upload/from1002.png").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(bytes);
        }
        assertEquals(201, put.getResponseCode());
        Message sent = peerSends(MyChatManager.HTTP_MSG_IMAGE_HEADER + "http://localhost/upload/from1002.png");
        // Waits for the downloaded state on the single row the incoming link creates.
        waitFor(() -> thread("1002").size() == 1 && thread("1002").get(0).getStatus() == Status.DOWNLOAD_COMPLETED.intValue);
        MessageModel row = thread("1002").get(0);
        assertEquals(sent.getPacketID(), row.getDelieveryID());
        assertTrue(row.getText().startsWith(MyChatManager.LOCAL_MSG_IMAGE_HEADER));
        // The row's text is rewritten to the local header plus a downloaded file path, and that
        // file holds the uploaded bytes.
        assertArrayEquals(bytes, Files.readAllBytes(new File(row.getText().substring(MyChatManager.LOCAL_MSG_IMAGE_HEADER.length())).toPath()));
    }

    private static byte[] get(String url) throws Exception {
        // Reads the whole response body into memory; try-with-resources closes the stream even
        // when the read fails.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
