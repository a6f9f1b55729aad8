/*
 * Handles Google Cloud Messaging pushes on an IntentService worker thread, turning them into call
 * and chat actions. onHandleIntent reads the message type and, for ordinary messages, the number,
 * badge, calltype and name extras and logs them. Only when the signed-in flag is set and traffic
 * is allowed does it start SipService, record a missed call and notify, or post a chat
 * notification. Missed-call recording looks up the contact name and ID before writing a row
 * through DBAdapter, and handling ends by releasing the receiver's wake lock.
 */
package com.welmevik.pushnotification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bririvex.dialer.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welmevik.ProductFactory.SoftPhoneFactory;
import com.welmevik.dialer.Consts;
import com.welmevik.dialer.DBAdapter;
import com.welmevik.dialer.SipService;
import com.welmevik.newdesign.LogRetriever;
import com.welmevik.newdesign.Tabbar;

public class GCMIntentService extends IntentService {

	/**
	 * Shared by both notification methods, so a chat notification replaces a missed-call one and
	 * vice versa, since only one can be shown at a time.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	public static final String TAG = "GCMNotificationIntentService";

	/**
	 * The name passed to the superclass labels the worker thread on which IntentService runs
	 * onHandleIntent, one intent at a time.
	 */
	public GCMIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		Log.e(TAG, "Received Push Notification");
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				// Error and deleted-message pushes reuse the missed-call notification, so the user
				// sees text such as "You had a misscall from : Send error: ..." with the bundle
				// dump as the big text.
				sendMissCallNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendMissCallNotification("Deleted messages on server: "
						+ extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
								
				// Defaults of "" mean an absent extra leaves the calltype matching none of the
				// branches below and leaves the logged values empty.
				String number = "";
				String badge = "";
				String calltype = "";
                String name = "";
                if(intent.hasExtra("number"))
                {
                	 number = intent.getExtras().getString("number");
                }
                if(intent.hasExtra("badge"))
                {
                	 badge = intent.getExtras().getString("badge");
                }
                if(intent.hasExtra("calltype"))
                {
                	 calltype = intent.getExtras().getString("calltype");
                }
	             if(intent.hasExtra("name"))
                {
                	 name = intent.getExtras().getString("name");
                }
                LogRetriever.appendLog("*****************************************************************************");
                LogRetriever.appendLog("*****************************************************************************");
                LogRetriever.appendLog("Received Push Notification, and below is its details");
                LogRetriever.appendLog("*****************************************************************************");
                LogRetriever.appendLog("number = " + number);
                LogRetriever.appendLog("calltype = " + calltype);
                LogRetriever.appendLog("name = " + name);
                LogRetriever.appendLog("badge = " + badge);
                LogRetriever.appendLog("*****************************************************************************");
                LogRetriever.appendLog("*****************************************************************************");

                SoftPhoneFactory.getInstance().getCurrentProduct();
                
                SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext());
                
                boolean userSignedin = mPreferences.getBoolean("signin", false);
				boolean checkBoxSetting = mPreferences.getBoolean("checkboxConnectionTypeAllowed", false);                
			    // The middle term alone is checkBoxSetting, so this is true whenever the checkbox
			    // preference is set or Wi-Fi is connected or connecting. For example, with the
			    // checkbox off and only mobile data up, it is false.
			    boolean trafficAllowed = (checkBoxSetting && isMobileDataUp()) || (checkBoxSetting) || isWiFiUp();
           
				
				if(userSignedin && trafficAllowed)
				{
					
			        // "rc" and "mc" are matched case-sensitively, while "im" below ignores case.
			        // The "rc" branch starts SipService and clears its activity reference without
			        // posting a notification or beep.
			        if(calltype.equals("rc"))
			        {
			        	startService(new Intent(getApplicationContext(), SipService.class));
			        	SipService.getService();
			        	SipService.setActivityReference(null);
			        }
			        else if(calltype.equals("mc"))
			        {
			        	// The call is logged before the notification, so the entry already exists
			        	// when the user opens the call log from it.
			        	addToCallLogInternal(number,Consts.CallType.MISSEDCALL);
			        	sendMissCallNotification(number);
			        	playBeep();
			        }
                    else if(calltype.equalsIgnoreCase("im"))
                    {
                        sendIMNotification(number);
                        playBeep();
                    }					
				}
				
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

    /**
     * Plays the device's default notification sound once; the Ringtone is not kept, so nothing
     * here stops it.
     */
    private void playBeep()
    {
        Uri notification = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        r.play();
    }

    private void sendMissCallNotification(String from) {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, Tabbar.class);
        intent.setAction("com.welmevik.dialer.custom.intent.action.SHOW_CALLLOG");
        // Request code 0 with no flags: the intent carries no extras, so reusing an existing
        // matching PendingIntent as it stands gives the same result.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText(from))
                .setContentText("You had a misscall from : " + from)
                .setAutoCancel(true).setContentIntent(contentIntent);
                
       
                Notification notification = mBuilder.build();
        // Auto-cancel is set both on the builder and directly on the flags, so tapping the
        // notification dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;        
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
   
    private void sendIMNotification(String from) {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, Tabbar.class);
        intent.setAction("com.welmevik.dialer.custom.intent.action.SHOW_CHATTHREAD");
        // The sender travels as the "from" extra so Tabbar can open that chat thread.
        intent.putExtra("from",from);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 3, so tapping always opens the latest sender rather than an earlier one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 3,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText(from))
                .setContentText("Message from : " + from)
                .setAutoCancel(true).setContentIntent(contentIntent);


        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Maps the app's call type onto the platform call-log constant and writes one row through
     * DBAdapter, which must be opened before the insert and is closed after it.
     */
    private void addToCallLogInternal(String phoneNumber,Consts.CallType calltype) {
		
		int callLogType = CallLog.Calls.INCOMING_TYPE;
        // Any type other than missed or outgoing is stored as incoming.
        if (calltype == Consts.CallType.MISSEDCALL)
            callLogType = CallLog.Calls.MISSED_TYPE;
        if (calltype == Consts.CallType.OUTGOINGCALL)
            callLogType = CallLog.Calls.OUTGOING_TYPE;
		String phoneName = getContactNameFromNumber(phoneNumber);
        // A null or empty name becomes "Unknown"; any other name, including "Unknown" itself, is
        // kept as is.
        if (phoneName == null) {
            phoneName = "Unknown";
        } else {
            if (!phoneName
                    .equalsIgnoreCase("Unknown")) {
                if (phoneName.equals(""))
                    phoneName = "Unknown";
            }
        }
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
		// Falls back to the literal "NULL" when no user email has been stored.
		String username = sp.getString("useremail", "NULL");
        DBAdapter db = new DBAdapter(this);
        db.open();

        long currentCallTime = System.currentTimeMillis();
		// The duration is the difference of two timestamps taken moments apart, divided by 1000
		// with integer division, so it is 0 unless a full second passes between them. For example,
		// 1500 ms gives 1.
		db.insertCall(System.currentTimeMillis(), phoneName,
                phoneNumber, callLogType, 1, "",
				(System.currentTimeMillis() - currentCallTime) / 1000,
                getContactID(phoneNumber),username);
        
        db.close();
	}

    /**
     * Looks up the number through the PhoneLookup filter URI and returns the first row's _ID as a
     * string.
     */
    String getContactID(String phoneNumber){
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor contactCursor = this.getContentResolver().query(uri,
                new String[]{ContactsContract.Contacts._ID}, null, null, null);
        contactCursor.moveToFirst();
        String[] columnNames = contactCursor.getColumnNames();
        String contactId = "0";
        // With no match the cursor is empty, getString throws, the exception is swallowed and "0"
        // is returned.
        try {
            contactId = contactCursor.getString(contactCursor
                    .getColumnIndex(columnNames[0]));

        } catch (Exception e) {

        }
        contactCursor.close();
        return contactId;
    }

	public String getContactNameFromNumber(String number) {
		String name;

        // The voicemail code "*97" is answered without querying contacts.
        if (number.contentEquals("*97"))
            return "Voicemail";
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = this.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

		name = "Unknown";

        int count = cursor.getCount();
        cursor.moveToFirst();

		// Only the first matching contact's display name is used; with no match the result stays
		// "Unknown".
		if (count > 0)
			name = cursor.getString(0);

		cursor.close();

        return name;
	}

    public boolean isWiFiUp() {
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Counts a connection that is still being set up as up, just as isMobileDataUp does.
        return conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
    }

    public boolean isMobileDataUp() {
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // getNetworkInfo can return null, for example on a device without mobile networking, and
        // that case reports false.
        return mobile != null && mobile.isConnectedOrConnecting();
    }


}
