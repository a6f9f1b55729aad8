/*
 * Holds app-wide state and helpers around the SIP service. Static flags record whether an activity
 * is visible and whether the service and stack are running, and a one-shot two-second Timer sets
 * wasInBackground unless stopActivityTransitionTimer cancels it first. That delay keeps a quick
 * switch between activities from counting as going to the background. The static helpers stop the
 * service only when no SIP call is active, push the current network state into the SIP stack, and
 * show alert dialogs. CallHTTP checks before dialing that no phone call is active and that the
 * service is registered or an HTTP probe gets a response, then dials a number or voicemail.
 */
package com.welmevik.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.bririvex.dialer.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MyApplication extends Application {	
	private static boolean activityVisible;
	private Timer mActivityTransitionTimer;
	private TimerTask mActivityTransitionTimerTask;
	public boolean wasInBackground;
	public static boolean uaCtrlInitializedVariable = true;

	public static boolean isSipServiceActive = false;
	public static boolean isContactSyncActive = false;
	public static boolean isSipStackInitialized = false;

	private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

	/**
	 * The scheduled task runs once, 2000 ms after this call, on the Timer's own thread rather than
	 * the main thread.
	 */
	public void startActivityTransitionTimer() {
		this.mActivityTransitionTimer = new Timer();
		this.mActivityTransitionTimerTask = new TimerTask() {
			public void run() {
				MyApplication.this.wasInBackground = true;                                 
			}
		};

		this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, 
				MAX_ACTIVITY_TRANSITION_TIME_MS);
	}

	public void stopActivityTransitionTimer() {
		if (this.mActivityTransitionTimerTask != null) {
			this.mActivityTransitionTimerTask.cancel();
		}

		if (this.mActivityTransitionTimer != null) {
			this.mActivityTransitionTimer.cancel();
		}

		// This is reset even if the timer has already fired, so wasInBackground stays true only
		// from the moment the timer fires until the next call here.
		this.wasInBackground = false;
	}
	
	/**
	 * Returns 1 if the service was stopped, and 0 if there is no service or the call state is not
	 * idle. If reading the call state throws, the state is treated as idle and the service is
	 * still stopped.
	 */
	public static int stopSipService(){
		int ResultCode = 0;
		if (SipService.getService() != null) {
			Consts.CallState cs;					
			try {
				cs = SipService.uaCtrl.getCallstate();
			} catch (Exception e) {
				cs = Consts.CallState.UA_STATE_IDLE;
			}
			if( cs == Consts.CallState.UA_STATE_IDLE ) {
				SipService.getService().stopSipService();
				ResultCode = 1;
			}
		}
		return ResultCode;
	}
	
	/**
	 * Runs only when both the service and an activity reference exist. It first marks the service
	 * unregistered, then passes the stack a flag that is true when the active network is not
	 * connected, plus that network's type. In the not-connected case the user agent is
	 * reinitialised first; with no active network at all, the flag is true and the type is 0.
	 */
	public static void resumeNetwork(){
		boolean isBecameInactive = true;
		if (SipService.getService() != null && SipService.getActivityReference() != null){
			SipService.getService().setRegistered(false);
			SipService.getService().setRegStatus("Not Registered");
			
			NetworkInfo activeNetwork = ((ConnectivityManager)SipService.getService().getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

			if (activeNetwork != null) { //if got our access to the network information
				isBecameInactive = !activeNetwork.isConnected();
				if (isBecameInactive){
					SipService.getService().initUserAgent();
				}
				SipService.getService().updateSipStackWithNetworkConfig(isBecameInactive, activeNetwork.getType());
			} 
			else {
				SipService.getService().updateSipStackWithNetworkConfig(true, 0);
			}
		}
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	/**
	 * When there is no connected network, this check shows an alert dialog on mContext before
	 * returning false, so callers get the warning without showing it themselves.
	 */
	public static boolean isOnline(Context mContext) {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		new AlertDialog.Builder(mContext) 
		.setTitle(mContext.getString(R.string.no_internet_connection_title))
		.setMessage(mContext.getString(R.string.no_internet_connection_message))
		.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.create().show();
		return false;
	}

	static void showCallInProgress(Activity activity) {
		new AlertDialog.Builder(activity) 
		.setTitle(activity.getString(R.string.call_in_progress))
		.setMessage(activity.getString(R.string.call_in_progress_msg))
		.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.create().show();
	}

	/**
	 * The arguments passed to execute are not read; the call type and number come from the
	 * constructor. CALL_TYPE "0" dials NUMBER and "1" dials voicemail.
	 */
	public static class CallHTTP extends AsyncTask<String, Void, Integer>{
		private volatile boolean running = true;
		private volatile boolean skipHTTP = false;
		private String CALL_TYPE ="0";
		private String NUMBER ="0";
		private String NORMAL ="0";
		private String VOICEMAIL ="1";
		Activity activity;
		Dialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
			// The checks run in this order: an active phone call cancels the task and shows a
			// warning; otherwise a registered service skips the probe; otherwise being offline
			// cancels the task, with isOnline showing its own dialog; otherwise a progress dialog
			// is shown. A cancelled task does not reach onPostExecute, and onCancelled clears
			// running.
			if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				cancel(true);
				showCallInProgress(activity);
			}
			else
			{
				if (SipService.getService().isRegistered()) {
					skipHTTP = true;
				} 
				else if (!isOnline(activity)){
					cancel(true);
				}
				else
				{
					pd = ProgressDialog.show(activity, activity.getString(R.string.please_wait), activity.getString(R.string.connecting));
				}
			}
		}

		public CallHTTP(String calltype, String number, Activity act){
			CALL_TYPE = calltype;
			NUMBER = number;
			activity = act;
			// This placeholder dialog is never shown, so pd is non-null and isShowing returns
			// false in onPostExecute when no progress dialog replaced it.
			pd = new Dialog(activity);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (pd.isShowing()){
				pd.dismiss();
			}
			// result is 1 either because the probe was skipped or because it got a response. A
			// call type other than NORMAL or VOICEMAIL with result 1 does nothing.
			if (result == 1){
				if (CALL_TYPE.equals(NORMAL)){
					SipService.ServiceInstance.getService().ConditionCheckDialOut(NUMBER, activity);
				}
				else if (CALL_TYPE.equals(VOICEMAIL)) {
					SipService.ServiceInstance.getService().dialVMNumber();
				}

			}
			else {
				new AlertDialog.Builder(activity) 
				.setTitle(activity.getString(R.string.no_service_title))
				.setMessage(activity.getString(R.string.no_service_message))
				.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create().show();
			}

		}

		@Override
		protected void onCancelled() {
			running = false;
		}

		@Override
		protected Integer doInBackground(String... callType) {
			Integer result = 0;

			if (skipHTTP){
				result = 1;
			}//not registered: check that the service can be reached
			else if (running){
				String response = "";
				// The host comes from the SoftswitchIP preference, with a built-in default when
				// the preference is unset.
				String link = "http://" + PreferenceManager.getDefaultSharedPreferences(activity).getString("SoftswitchIP", "203.0.113.10") + "/softswitch/wcf/CustomerAccountService.svc/GetCurrentAPIToken"; //IP tester

				try{
					HttpGet httpGet = new HttpGet(link);
					HttpParams httpParameters = new BasicHttpParams();

					// The connect timeout is 3 s and the read timeout 5 s; when either is
					// exceeded, an IOException is thrown and the result is 0.
					int timeoutConnection = 3000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 5000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

					DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
					HttpResponse resp = httpClient.execute(httpGet);
					response = resp.toString();
					httpClient.getConnectionManager().shutdown();
					// Any HTTP response counts as reachable, whatever its status code, because
					// only the response's toString is checked and it is not empty. Only the caught
					// exceptions produce 0.
					if (!response.isEmpty()) {
						result = 1;
					} else {
						result = 0;
					}
				}catch (ClientProtocolException e) {
					e.printStackTrace();
					result = 0;
				} catch (IOException e) {
					e.printStackTrace();
					result = 0;
				}
			}
			return result;
		}
	}

}
