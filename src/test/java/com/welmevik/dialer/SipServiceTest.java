/*
 * Runs the Tabbar activity and SipService together under Robolectric, with the SIP stack supplied
 * by the standin.SipStack class. Setup writes the account, builds Tabbar, then builds the service
 * from the start intent Tabbar issued, so the service is created the way the app starts it. Tests
 * feed stack events through SipService.uaCtrl.onMessage, change connectivity through the shadow
 * ConnectivityManager, and read the "RegStatus" extra of the two status broadcasts in the order
 * they were sent. Teardown destroys the service only while getService still returns one, and
 * always destroys the chat manager singleton.
 */
package com.welmevik.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.bririvex.dialer.R;
import com.welmevik.chat.ui.MyChatManager;
import com.welmevik.newdesign.Tabbar;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Tabbar> tabbar;
    private ServiceController<SipService> sip;

    @Before
    public void startAppAndService() {
        // No chat server at 127.0.0.2: the SIP stand-in only needs the account to be set.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerIP", "127.0.0.2")
                .putString("AuthId", "1001").putString("Password", "pass1001").putString("SoftswitchIP", "127.0.0.1").commit();
        tabbar = Robolectric.buildActivity(Tabbar.class).setup();
        // The next started service is the one Tabbar requested; if Tabbar had not started one,
        // this intent would be null.
        sip = Robolectric.buildService(SipService.class, shadowOf(app).getNextStartedService()).create();
        // Runs what the service posted to the main looper while it was created, such as its first
        // registration broadcasts.
        idle();
    }

    @After
    public void stop() {
        if (SipService.getService() != null) {
            sip.destroy();
        }
        MyChatManager.getInstance(app).destroyChatManager();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> statuses(String action) {
        // Collects the "RegStatus" extra of every broadcast with the given action, oldest first.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
                .map(i -> i.getStringExtra("RegStatus")).collect(Collectors.toList());
    }

    private static final String REG = "com.welmevik.dialer.custom.intent.action.REG_STATUS";
    private static final String STOP = "com.welmevik.dialer.custom.intent.action.STOP_PROGRESS_DIALOG";

    @Test
    public void serviceRegistersAndTabbarShowsIt() {
        assertTrue(SipService.getService().isRegistered());
        assertEquals(List.of("Registered"), statuses(REG));
        assertEquals(List.of("Registered"), statuses(STOP));
        // The activity title mirrors the registration state.
        assertEquals("Registered", tabbar.get().getTitle().toString());

        // A Registration event with no State keeps the service registered and sends no second STOP
        // broadcast.
        SipService.uaCtrl.onMessage(new standin.SipStack.Message("Registration"));
        assertTrue(SipService.getService().isRegistered());
        assertEquals(1, statuses(STOP).size());

        SipService.uaCtrl.onMessage(new standin.SipStack.Message("Registration").with("State", "failed"));
        // Idling lets the failed state reach the broadcast list and the activity title before they
        // are checked.
        idle();
        assertFalse(SipService.getService().isRegistered());
        assertEquals(List.of("Registered", "Not Registered"), statuses(REG));
        assertEquals("Not Registered", tabbar.get().getTitle().toString());
    }

    @Test
    public void networkChangesReRegister() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current network is saved so it can be restored after the loss below.
        android.net.NetworkInfo up = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(SipService.getService().isRegistered());
        // The loss is reported on the STOP action, whose latest status must be Not Registered.
        assertEquals("Not Registered", statuses(STOP).get(statuses(STOP).size() - 1));

        shadowOf(connectivity).setActiveNetworkInfo(up);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(SipService.getService().isRegistered());
        // Restoring the network registers again, adding a second Registered on the REG action.
        assertEquals(List.of("Registered", "Registered"), statuses(REG));
    }

    /**
     * Runs CallHTTP and polls until it finishes, for up to about ten seconds; idling between
     * checks lets the task's main-thread steps run.
     */
    private void call(String type, String number) throws Exception {
        MyApplication.CallHTTP task = new MyApplication.CallHTTP(type, number, tabbar.get());
        task.execute();
        for (int i = 0; i < 100 && task.getStatus() != android.os.AsyncTask.Status.FINISHED; i++) {
            idle();
            Thread.sleep(100);
        }
        idle();
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog has been shown since the last reset.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void callsAndVoicemail() throws Exception {
        standin.SipStack stack = SipService.uaCtrl.getStack();
        call("0", "5551234");
        assertEquals("5551234", stack.getCallee());
        assertEquals(Consts.CallState.UA_STATE_INCALL, SipService.uaCtrl.getCallstate());
        // While a call is up, stopSipService returns 0, and the service keeps running until the
        // last check.
        assertEquals(0, MyApplication.stopSipService());
        stack.hangup();

        call("1", "");
        // Type 1 with an empty number dials *97.
        assertEquals("*97", stack.getCallee());
        stack.hangup();

        // Not registered: the softswitch (nginx here) is asked first.
        SipService.getService().setRegistered(false);
        call("0", "5550000");
        assertEquals("5550000", stack.getCallee());
        stack.hangup();
        // When not registered, the call still goes through after the softswitch answers, and any
        // dialog shown has been closed.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SoftswitchIP", "127.0.0.2").commit();
        call("0", "5551111");
        assertEquals(app.getString(R.string.no_service_message), latestDialogMessage());

        // Reset so the next check cannot read the no-service dialog again.
        ShadowAlertDialog.reset();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        call("0", "5552222");
        assertEquals(app.getString(R.string.no_internet_connection_message), latestDialogMessage());

        // With the phone off-hook, the call is refused with the call-in-progress dialog and
        // nothing is dialed.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        SipService.getService().setRegistered(true);
        call("0", "5553333");
        assertEquals(app.getString(R.string.call_in_progress_msg), latestDialogMessage());
        assertNull(stack.getCallee());

        // With no call up, stopSipService returns 1 and the service stops itself.
        assertEquals(1, MyApplication.stopSipService());
        assertTrue(shadowOf(SipService.getService()).isStoppedBySelf());
    }

    @Test
    public void backgroundOnlyWhenTheTransitionTimerRunsOut() throws Exception {
        MyApplication application = (MyApplication) app;
        assertTrue(MyApplication.isActivityVisible());
        // Pausing Tabbar clears the visible flag at once, while wasInBackground changes only after
        // a timer.
        tabbar.pause();
        assertFalse(MyApplication.isActivityVisible());
        tabbar.resume();
        // 2.3 s waits are used to outlast that timer; resuming before it runs out must leave
        // wasInBackground false.
        Thread.sleep(2300);
        assertFalse(application.wasInBackground);
        tabbar.pause();
        Thread.sleep(2300);
        assertTrue(application.wasInBackground);
    }
}
