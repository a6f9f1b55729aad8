/*
 * Keeps one XMPP chat session for the app and mirrors its traffic into the local conversation and
 * message stores. The constructor reads server, account and password from default shared
 * preferences and connects on a background thread; connectXMPP then registers receipt handling,
 * logs in and installs the incoming-message listener. Incoming chat bodies and delivery receipts
 * are written through the data sources and followed by a REFRESH_CHAT broadcast, while connection
 * lifecycle events go out as broadcasts with the action strings declared below. Outgoing text is
 * stored as TRYING and then marked SEND or SEND_FAILED, and images are stored with a local header
 * before an upload task takes over. The connection field is shared by every path and is replaced,
 * or set to null, by setPacketListener.
 */
package com.welmevik.chat.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.welmevik.chat.databases.ConversationDataSource;
import com.welmevik.chat.databases.MessageDataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

public class MyChatManager {

	private Context mContext;
	private String TAG = "ChatManager";
	/**
	 * Lazily created by getInstance and cleared by destroyChatManager, so the next getInstance
	 * builds a new manager and connects again.
	 */
	private static MyChatManager chatManager;
	/**
	 * Set in connectXMPP and reassigned by setPacketListener; a failed login sets it to null,
	 * which sends later calls into their not-connected branches.
	 */
	private XMPPConnection connection;
	/**
	 * Filled once in the constructor; HOST is also appended to bare contact names when sending, so
	 * contact "bob" becomes "bob@" + HOST.
	 */
	String HOST;
	int PORT;
	String USERNAME;
	String PASSWORD;

	/**
	 * Broadcast actions sent by the connection listener in setConnectionListener.
	 */
	public static String CONNECTING = "com.welmevik.dialer.connectingchat";
	public static String RECONNECTING = "com.welmevik.dialer.reconnectingchat";
	public static String RECONNECTION_SUCCESSFULL = "com.welmevik.dialer.reconnectingchatsuccussfull";
	public static String RECONNECTION_FAILED = "com.welmevik.dialer.reconnectingchatfailed";
	public static String CONNECTION_CLOSED = "com.welmevik.dialer.connectionclosed";
	/**
	 * Prefixes put in front of message bodies: LOCAL marks a stored local file path for an
	 * outgoing image, HTTP marks an incoming body that starts a download.
	 */
	public static String LOCAL_MSG_IMAGE_HEADER = "L|()(?/|!=+-/||}{><||";
	public static String HTTP_MSG_IMAGE_HEADER = "H|()(?/|!=+-/||}{><||";

	/**
	 * intValue is the number passed to the data sources and stored as a message or conversation
	 * status.
	 */
	public enum Status {
		READ(0), 
		UNREAD(1), 
		SEND(2), 
		DELIVERED(3), 
		NOT_DELIVERED(4),
		UPLOADING(5), 
		UPLOAD_FAIL(6), 
		TRYING(7), 
		SEND_FAILED(8), 
		DOWNLOADING(9),
		DOWNLOAD_COMPLETED(10),
		DOWNLOAD_FAILED(11);

		public int intValue;

		Status(int value) {
			this.intValue = value;
		}
	};

	public MyChatManager(Context context) {
		mContext = context;

		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		HOST = mPreferences.getString("ServerIP", "");
		PORT = 5222;
		// With AuthId "alice" and ServerIP "host" the login name is "alice@host"; missing
		// preferences give empty parts.
		USERNAME = mPreferences.getString("AuthId", "") + "@" + HOST;
		PASSWORD = mPreferences.getString("Password", "");

		setContext(context);

		// Network work cannot run on the Android main thread, so connecting happens here; any
		// failure is only logged and leaves the connection unconnected.
		final Thread t = new Thread() {
			public void run() {

				try {
					connectXMPP();
				} catch (Exception e) {
					Log.e(TAG, "Unable to init connectXMPP()");
				}
			}
		};

		t.start();
	}

	/**
	 * The context is used only when the instance is first built; later arguments are ignored, and
	 * setContext replaces it.
	 */
	public static MyChatManager getInstance(Context context) {
		if (chatManager == null) {
			chatManager = new MyChatManager(context);
		}
		return chatManager;
	}

	public void destroyChatManager() {
		if (connection != null) {
			connection.disconnect();
			// Passing null clears the connection field as well as installing no listener.
			setPacketListener(null);
			Log.e(TAG, "Chatmanager destroyed on request");
		}
		chatManager = null;
	}

	public void setContext(Context c) {
		mContext = c;
	}

	public Context getContext() {
		return mContext;
	}

	public void connectXMPP() {
		
		// The receipt extension providers are registered before connecting so that receipt and
		// receipt-request elements in incoming packets can be parsed.
		ProviderManager.getInstance().addExtensionProvider("received",
				"urn:xmpp:receipts", new DeliveryReceipt.Provider());
		ProviderManager.getInstance().addExtensionProvider("request",
				new DeliveryReceiptRequest().getNamespace(),
				new DeliveryReceiptRequest.Provider());

		ConnectionConfiguration connConfig = new ConnectionConfiguration(HOST, PORT);
		connConfig.setSASLAuthenticationEnabled(true);
		connConfig.setCompressionEnabled(true);
		// TLS is required; if the server cannot negotiate it the connection attempt fails.
		connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

		// From API 14 the system CA store is used; older devices fall back to a BKS file named by
		// javax.net.ssl.trustStore, or java.home/etc/security/cacerts.bks when that property is
		// unset.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			connConfig.setTruststoreType("AndroidCAStore");
			connConfig.setTruststorePassword(null);
			connConfig.setTruststorePath(null);
		} else {
			connConfig.setTruststoreType("BKS");
			String path = System.getProperty("javax.net.ssl.trustStore");
			if (path == null)
				path = System.getProperty("java.home") + File.separator + "etc" + File.separator + "security" 
						+ File.separator + "cacerts.bks";
			connConfig.setTruststorePath(path);
		}

		connection = new XMPPConnection(connConfig);

		try {
			connection.connect();
			setConnectionListener(connection);
			DeliveryReceiptManager.getInstanceFor(connection).enableAutoReceipts();
			DeliveryReceiptManager.getInstanceFor(connection).addReceiptReceivedListener(new ReceiptReceivedListener() {

				@Override
				public void onReceiptReceived(String sender, String you,String messageID) {
					
					Log.e("app",you +", "+sender+","+messageID);
					
					// sender is a full address such as "bob@host/res"; its local part "bob" names
					// the contact's message table that changeMsgStatus opens.
					String sendBy = sender.split("@")[0];
					
					// messageID is the packet ID of the original outgoing message, which matches
					// the ID stored by sendTextMessage or sendImageMessage.
					changeMsgStatus(sendBy,messageID,Status.DELIVERED.intValue);
					
					refreshChat();
				}
				
			});
			
			Log.i(TAG, "[" + TAG + "] Connected to "
					+ connection.getHost());
		} catch (XMPPException ex) {
			Log.e(TAG, "[" + TAG + "] Failed to connect to "
					+ connection.getHost());
			Log.e(TAG, ex.toString());
		} catch (Exception e) {
			Log.e(TAG, "[" + TAG + "] Failed to connect to "
					+ connection.getHost());
			Log.e(TAG, e.toString());
		}

		try {
			if (connection.isConnected()) {
				connection.login(USERNAME, PASSWORD);
				Log.i(TAG, "[" + TAG + "] Logged in as "
						+ connection.getUser());
			}
			// A non-null user means authentication succeeded, and only then are incoming messages
			// listened for.
			if (connection.getUser() != null) {
				setPacketListener(connection);
			}
		} catch (XMPPException ex) {
			Log.e(TAG, "[" + TAG + "] Failed to log in as " + USERNAME);
			Log.e(TAG, ex.toString());
			// Clears the connection field, so sends after a failed login report the chat as not
			// connected.
			setPacketListener(null);
		} catch (Exception e) {
			Log.e(TAG, "[" + TAG + "] Failed to log in as " + USERNAME);
			Log.e(TAG, e.toString());
		}

	}

	public void setPrecence(Presence.Type presenceType, String presenceStatus) {
		// Send an Presence with the text
		Presence presence = new Presence(presenceType);
		presence.setStatus(presenceStatus);
		// When not connected the presence is dropped without notice.
		if (connection != null && connection.isConnected())
			connection.sendPacket(presence);
	}

	public void setPacketListener(final XMPPConnection connection) {

		// Stored before the listener is added, so the field always refers to the connection that
		// delivers messages here.
		this.connection = connection;

		if (connection != null) {

			// Add a packet listener to get messages sent to us
			PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
			connection.addPacketListener(new PacketListener() {

				@SuppressLint("NewApi")
				@Override
				public void processPacket(Packet packet) {

					Message message = (Message) packet;

					// Bodiless chat packets are ignored.
					if (message.getBody() != null) {

						String fromName = StringUtils.parseBareAddress(message.getFrom());

						Log.i(TAG, "Got text [" + message.getBody() + "] from [" + fromName + "]");

						String sendBy = fromName;
						// "ME" marks the local user; storeMessageInDB branches on it, so an
						// incoming message is filed under its sender as UNREAD.
						String sendTo = "ME";
						String text = message.getBody();

						// The download task gets the sender's local part, the full body and the
						// packet ID; the body, header included, is still stored below.
						if (text.startsWith(HTTP_MSG_IMAGE_HEADER)) {

							String[] splitSendBy = sendBy.split("@");
							String lsendBy = splitSendBy[0];

							FileDownloadHandler fileDownLoad = new FileDownloadHandler(
									mContext, lsendBy, message.getBody(),message.getPacketID());

							// From API 11 plain execute runs AsyncTasks one at a time, so the
							// thread pool lets downloads run in parallel.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								fileDownLoad.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR);
							} 
							else{
								fileDownLoad.execute();
							}

						}
						storeMessageInDB(sendBy,sendTo,text,message.getPacketID());
					}
				}
			}, filter);

		}
	}

	public void setConnectionListener(XMPPConnection connection) {

		connection.addConnectionListener(new ConnectionListener() {

			// Reused by every callback of this listener for the broadcast it sends.
			Intent intent;

			@Override
			public void connectionClosed() {
				intent = new Intent(
						MyChatManager.CONNECTION_CLOSED);
				getContext().sendBroadcast(intent);
				Log.e(TAG,MyChatManager.CONNECTION_CLOSED);
			}

			@Override
			public void connectionClosedOnError(Exception e) {
				intent = new Intent(
						MyChatManager.CONNECTION_CLOSED);
				getContext().sendBroadcast(intent);
				Log.e(TAG, MyChatManager.CONNECTION_CLOSED);
			}

			@Override
			public void reconnectingIn(int seconds) {
				// Acts only when the countdown is below 4 seconds: a value of 10 does nothing, 3
				// broadcasts RECONNECTING and connects at once.
				if (seconds < 4) {
					intent = new Intent(
							MyChatManager.RECONNECTING);
					getContext().sendBroadcast(intent);
					reconnect();
				}
			}

			@Override
			public void reconnectionSuccessful() {
				intent = new Intent(
						MyChatManager.RECONNECTION_SUCCESSFULL);
				getContext().sendBroadcast(intent);
				Log.e(TAG, MyChatManager.RECONNECTION_SUCCESSFULL);
			}

			@Override
			public void reconnectionFailed(Exception e) {
				intent = new Intent(
						MyChatManager.RECONNECTION_FAILED);
				getContext().sendBroadcast(intent);
				Log.e(TAG, MyChatManager.RECONNECTION_FAILED);
			}
		});
	}

	/**
	 * Only connect is called; login is not repeated in this method.
	 */
	void reconnect() {
		try {
			Log.e(TAG, MyChatManager.RECONNECTING);
			connection.connect();
		} 
		catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	void storeMessageInDB(String sendBy,String sendTo,String text,String messageID) {

		// Strips the domain, so "bob@host" and "bob" both give "bob".
		String[] splitSendBy = sendBy.split("@");
		String sendByName = splitSendBy[0];
		String[] splitSendTo = sendTo.split("@");
		String sendToName = splitSendTo[0];

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a");
		String currentDateTimeString = dateFormat.format(calendar.getTime());
		// The local time is formatted as "dd-MMM-yyyy hh:mm:ss a" and then passed through
		// ChatUtils.parseDateToyyyyMMdd_hhmmss before it is stored.
		currentDateTimeString = ChatUtils.parseDateToyyyyMMdd_hhmmss(currentDateTimeString);

		// Outgoing messages are filed under the recipient with status TRYING; incoming ones under
		// the sender with UNREAD.
		if(sendByName.equals("ME")) {

			ConversationDataSource conver = new ConversationDataSource(getContext());
			conver.open();
			conver.checkConversation(sendToName,text,currentDateTimeString,Status.TRYING.intValue);
			conver.close();

			MessageDataSource storeMessage = new MessageDataSource(getContext());
			// Each data source is opened for one call and closed right after.
			storeMessage.open(sendToName);
			storeMessage.createMessage(sendByName, text,Status.TRYING.intValue,messageID);
			storeMessage.close();

		}
		else {

			ConversationDataSource conver = new ConversationDataSource(getContext());
			conver.open();
			conver.checkConversation(sendByName,text,currentDateTimeString,Status.UNREAD.intValue);
			conver.close();

			MessageDataSource storeMessage = new MessageDataSource(getContext());
			storeMessage.open(sendByName);
			storeMessage.createMessage(sendByName,text,Status.UNREAD.intValue,messageID);
			storeMessage.close();

		}

		refreshChat();

	}

	void refreshChat(){
		// Refresh current activity for text
		// refresh the activity
		Intent intent = new Intent("com.welmevik.dialer.custom.intent.action.REFRESH_CHAT");
		// Lets an open chat screen reload after any stored change.
		getContext().sendBroadcast(intent);
	}

	public void sendTextMessage(String sendTo,String text){
		
		String sendToCompleteAdd = sendTo + "@" + HOST;

		Log.i(TAG, "Sending text [" + text + "] to [" + sendToCompleteAdd + "]");

		Message msg = new Message(sendToCompleteAdd, Message.Type.chat);
		msg.setBody(text);
		// Asks the recipient to send a receipt, which later arrives at the listener in connectXMPP
		// and sets DELIVERED.
		DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
		
		String sendBy = "ME";
		
		// The same packet ID ties the stored row, the status updates and the receipt together.
		storeMessageInDB(sendBy,sendTo,text,msg.getPacketID());

		if (connection != null && connection.isConnected()) {
			// SEND is stored before the packet goes out, so that a fast receipt's DELIVERED is not
			// overwritten.
			changeMsgStatus(sendTo,msg.getPacketID(),Status.SEND.intValue);
			connection.sendPacket(msg);
			Log.e(TAG, "Message send no : " + msg.getPacketID());
		} 
		else {

			Toast.makeText(getContext(), "Chat not connected.",Toast.LENGTH_LONG).show();

			// Only a connect is tried, without login, and the message is marked SEND_FAILED
			// whatever the result.
			try {
				if (connection != null)
					connection.connect();
			} catch (Exception e) {
				e.printStackTrace();
			}

			changeMsgStatus(sendTo, msg.getPacketID(), Status.SEND_FAILED.intValue);
		}

	}

	@SuppressLint("NewApi")
	public void sendImageMessage(String sendTo,String filePath){

		String sendToCompleteAdd = sendTo + "@" + HOST;
		
		Log.i(TAG, "Sending image [" + filePath + "] to [" + sendToCompleteAdd + "]");

		final Message msg = new Message(sendToCompleteAdd, Message.Type.chat);
		
		String sendBy = "ME";
		
		// The row holds the local header plus the file path, with status TRYING, until the upload
		// task acts on the message object.
		storeMessageInDB(sendBy, sendTo,MyChatManager.LOCAL_MSG_IMAGE_HEADER+filePath,msg.getPacketID());
		
		final FileUploadsHandler fileUpload = new FileUploadsHandler(mContext,
				filePath,sendTo,msg);

		// Same executor choice as for downloads, so uploads do not wait on each other.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			fileUpload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			fileUpload.execute();
		}
	}

	/**
	 * Adds a receipt request and sends only when connected; otherwise nothing is sent and no
	 * status changes, and any exception, a null connection included, is caught and logged.
	 */
	public void sendMsgUsingMessageObject(Message msg){

		DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
		
		try{

			if (connection.isConnected()) {
				connection.sendPacket(msg);
				Log.e(TAG,"Message send no : "+msg.getPacketID());
			}
		}
		catch(Exception e){
			Log.e(TAG,"Failed to send message"+e.toString());
		}

		
	}

	/**
	 * Updates the row with this ID in the contact's message table, then that contact's
	 * conversation row, then refreshes; sendBy is the contact name in both tables.
	 */
	void changeMsgStatus(String sendBy, String messageID, int status){

		MessageDataSource mD = new MessageDataSource(getContext());
		mD.open(sendBy);
		mD.updateMsgStatusAsReceivedInMsgTable(messageID,status);
		mD.close();

		ConversationDataSource cD = new ConversationDataSource(getContext());
		cD.open();
		cD.updateMsgStatusAsReceivedInConversationTable(sendBy,status);
		cD.close();

		refreshChat();

	}

	/**
	 * Sets status and stored path on one message row; the conversation table is left unchanged.
	 */
	void updateMsgPathAsReceivedInMsgTable(String sendBy,String msgID,int status,String path){

		MessageDataSource mD = new MessageDataSource(getContext());
		mD.open(sendBy);
		mD.updateMsgPathAsReceivedInMsgTable(msgID,status,path);
		mD.close();

		refreshChat();

	}

}
