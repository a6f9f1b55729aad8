/*
 * Android service that owns the process's single user agent, held in the static uaCtrl, and
 * exposes its running instance through static getters. onCreate records itself, builds and
 * registers the agent from the default shared preferences, then listens for connectivity
 * broadcasts, each of which goes to MyApplication.resumeNetwork. Dialing goes through
 * ConditionCheckDialOut, which checks the agent's call state first. The instance getters return
 * null until onCreate has run and again after onDestroy.
 */
package com.welmevik.dialer;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Runs the SIP user agent: registers the account of the preferences ServerIP, AuthId and
 * Password, follows network changes and places calls.
 */
public class SipService extends Service {

	/**
	 * Cleared in onDestroy only when it still points at this instance, so an older instance's
	 * destroy cannot wipe a newer one.
	 */
	private static SipService service;
	/**
	 * Set by Tabbar's onCreate and used by dialVMNumber to show the call-in-progress notice.
	 */
	private static Activity activityReference;
	public static UAControl uaCtrl;

	private volatile boolean registered;
	private String regStatus = "Not Registered";

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MyApplication.resumeNetwork();
		}
	};

	public static class ServiceInstance {
		public static SipService getService() {
			return service;
		}
	}

	public static SipService getService() {
		return service;
	}

	public static Activity getActivityReference() {
		return activityReference;
	}

	public static void setActivityReference(Activity activity) {
		activityReference = activity;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before initUserAgent because UAControl.broadcastMsg drops anything sent while
		// getService returns null.
		service = this;
		initUserAgent();
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(networkReceiver);
		if (service == this) {
			service = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public Context getContext() {
		return this;
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public void setRegStatus(String regStatus) {
		this.regStatus = regStatus;
	}

	/**
	 * Makes a new user agent and registers the account from the preferences on the network as it
	 * is now.
	 */
	public void initUserAgent() {
		// The earlier agent is shut down first so only one stack runs; calling initUserAgent again
		// re-registers from fresh preferences.
		if (uaCtrl != null) {
			uaCtrl.shutdown();
		}
		uaCtrl = new UAControl();
		NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network, or one not yet connected, starts the agent with its network down.
		uaCtrl.setNetwork(network != null && network.isConnected());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Missing preferences register with empty strings.
		uaCtrl.register(preferences.getString("ServerIP", ""), preferences.getString("AuthId", ""),
				preferences.getString("Password", ""));
	}

	public void updateSipStackWithNetworkConfig(boolean inactive, int networkType) {
		uaCtrl.setNetwork(!inactive);
	}

	public void stopSipService() {
		uaCtrl.shutdown();
		stopSelf();
	}

	/**
	 * Dials when no call is up; otherwise tells the user that a call is in progress.
	 */
	public void ConditionCheckDialOut(String number, Activity activity) {
		// Any state other than UA_STATE_IDLE, i.e. UA_STATE_INCALL, blocks the new call.
		if (uaCtrl.getCallstate() == Consts.CallState.UA_STATE_IDLE) {
			uaCtrl.makeCall(number);
		} else {
			MyApplication.showCallInProgress(activity);
		}
	}

	public void dialVMNumber() {
		// Goes through the same idle check as any number, with the activity Tabbar stored; that
		// reference is null if Tabbar has not been created.
		ConditionCheckDialOut("*97", activityReference);
	}
}
