/*
 * Delivers push intents the way Android does, as a RECEIVE broadcast whose receiver starts
 * GCMIntentService, then runs that service directly on the intent it was given. The "calltype"
 * extra picks the case: mc for a missed call, im for a chat message, rc for an incoming call; a
 * "message_type" extra marks other push kinds. Tests then check the notification under
 * GCMIntentService.NOTIFICATION_ID and open Tabbar with the notification's saved intent to see
 * what its list shows. Setup registers the contacts provider, signs the device in and allows its
 * connection type, and the last test shows what happens when either is off.
 */
package com.welmevik.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.bririvex.dialer.R;
import com.welmevik.chat.databases.MessageDataSource;
import com.welmevik.chat.ui.MyChatManager;
import com.welmevik.dialer.DBAdapter;
import com.welmevik.dialer.MsgManagerTest;
import com.welmevik.dialer.SipService;
import com.welmevik.newdesign.LogRetriever;
import com.welmevik.newdesign.Tabbar;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedInDevice() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // The device's notification sound, the host's part.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The chat server address points where nothing answers, so no chat connection succeeds
        // during these tests.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerIP", "127.0.0.2")
                .putBoolean("signin", true).putBoolean("checkboxConnectionTypeAllowed", true).commit();
    }

    @After
    public void stopChat() {
        MyChatManager.getInstance(app).destroyChatManager();
    }

    /** Delivers a push as Android does: the broadcast, the receiver, then the service. */
    private void push(Intent push) {
        // The RECEIVE action and the app's package category are set on the caller's intent before
        // broadcasting it.
        app.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent toService = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), toService.getComponent().getClassName());
        // handleIntent is called directly, so the push is fully handled before the method returns.
        Robolectric.buildIntentService(GCMIntentService.class, toService).create().handleIntent();
    }

    private Notification notification() {
        // Returns null when nothing was posted under that ID, which the signed-out test relies on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(GCMIntentService.NOTIFICATION_ID);
    }

    /** Opens Tabbar as a tap on the notification does and returns what its list shows. */
    private ListView tap(Notification notification) {
        // The pending intent's saved intent is what a tap would launch, so Tabbar is built from
        // it.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        Tabbar tabbar = Robolectric.buildActivity(Tabbar.class, intent).setup().get();
        return (ListView) tabbar.findViewById(R.id.list);
    }

    @Test
    public void missedCallIsLoggedAndNotified() {
        MsgManagerTest.addContact("Alice", "555-0101", null);
        push(new Intent().putExtra("calltype", "mc").putExtra("number", "5550101"));
        // The notification shows the pushed number as is, while the call-log entry below pairs it
        // with the contact name.
        assertEquals("You had a misscall from : 5550101", shadowOf(notification()).getContentText());
        ListView callLog = tap(notification());
        assertEquals(1, callLog.getAdapter().getCount());
        assertEquals("Alice 5550101", callLog.getAdapter().getItem(0));
    }

    @Test
    public void chatMessageNotificationOpensTheThread() {
        MessageDataSource messages = new MessageDataSource(app);
        messages.open("1002");
        // An unread message is stored before the push so the opened thread has something to show.
        messages.createMessage("1002", "are you there?", MyChatManager.Status.UNREAD.intValue, "p1");
        messages.close();
        push(new Intent().putExtra("calltype", "im").putExtra("number", "1002"));
        assertEquals("Message from : 1002", shadowOf(notification()).getContentText());
        ListView thread = tap(notification());
        assertEquals("1002: are you there?", thread.getAdapter().getItem(0));
        messages.open("1002");
        // Opening the thread from the notification marks the stored message READ.
        assertEquals(MyChatManager.Status.READ.intValue, messages.getAllMessage("1002").get(0).getStatus());
        messages.close();
    }

    @Test
    public void incomingCallStartsSipService() {
        push(new Intent().putExtra("calltype", "rc"));
        assertEquals(SipService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pushIsHandledOnADeviceWithoutMobileRadio() {
        // With no mobile network info, a missed-call push must still produce its notification.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        push(new Intent().putExtra("calltype", "mc").putExtra("number", "5550101"));
        assertEquals("You had a misscall from : 5550101", shadowOf(notification()).getContentText());
    }

    @Test
    public void sendErrorIsNotified() {
        // A send_error push is notified even without a calltype extra.
        push(new Intent().putExtra("message_type", "send_error").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertTrue(shadowOf(notification()).getContentText().toString().contains("Send error"));
    }

    @Test
    public void pushIsOnlyLoggedWhenSignedOutOrTrafficNotAllowed() throws Exception {
        // The first push arrives signed out and the second with the connection type not allowed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("signin", false).commit();
        push(new Intent().putExtra("calltype", "mc").putExtra("number", "5550999"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("signin", true)
                .putBoolean("checkboxConnectionTypeAllowed", false).commit();
        push(new Intent().putExtra("calltype", "mc").putExtra("number", "5550888"));
        // Neither push posts a notification, yet both numbers are written to the log file.
        assertNull(notification());
        String log = Files.readString(LogRetriever.getLogFile().toPath());
        assertTrue(log.contains("number = 5550999") && log.contains("number = 5550888"));
        // Neither missed call is stored in the call log; try-with-resources closes the cursor.
        try (Cursor calls = new DBAdapter(app).open().getAllCalls()) {
            assertEquals(0, calls.getCount());
        }
    }
}
