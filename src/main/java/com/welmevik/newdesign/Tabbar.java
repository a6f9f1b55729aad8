/*
 * The launcher's screen: it starts SipService, stores itself as the service's activity, creates
 * the chat manager and fills one list with either the call log or a chat thread. The current
 * intent's action decides which; onNewIntent replaces that intent, and REFRESH_CHAT broadcasts
 * received while resumed rebuild the list from it, while REG_STATUS sets the title to the status
 * text. Showing a thread marks that party's messages and conversation summary as read.
 */
package com.welmevik.newdesign;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bririvex.dialer.R;
import com.welmevik.chat.databases.ConversationDataSource;
import com.welmevik.chat.databases.MessageDataSource;
import com.welmevik.chat.databases.MessageModel;
import com.welmevik.chat.ui.MyChatManager;
import com.welmevik.dialer.DBAdapter;
import com.welmevik.dialer.MyApplication;
import com.welmevik.dialer.SipService;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: the call log, or for SHOW_CHATTHREAD the chat thread of the extra "from".
 */
public class Tabbar extends Activity {

	public static final String SHOW_CHATTHREAD = "com.welmevik.dialer.custom.intent.action.SHOW_CHATTHREAD";
	private static final String REFRESH_CHAT = "com.welmevik.dialer.custom.intent.action.REFRESH_CHAT";
	private static final String REG_STATUS = "com.welmevik.dialer.custom.intent.action.REG_STATUS";

	private ListView list;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (REG_STATUS.equals(intent.getAction())) {
				setTitle(intent.getStringExtra("RegStatus"));
			} else {
				// getIntent is kept current by onNewIntent, so a refresh redraws whichever list is
				// on screen.
				showList(getIntent());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbar);
		list = (ListView) findViewById(R.id.list);
		startService(new Intent(this, SipService.class));
		SipService.setActivityReference(this);
		MyChatManager.getInstance(this);
		showList(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first so later refresh broadcasts rebuild this intent's list, not the
		// launch one.
		setIntent(intent);
		showList(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.activityResumed();
		((MyApplication) getApplication()).stopActivityTransitionTimer();
		IntentFilter filter = new IntentFilter(REFRESH_CHAT);
		filter.addAction(REG_STATUS);
		// Registered only while resumed; broadcasts sent while paused are not received, and
		// onResume does not rebuild the list.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		MyApplication.activityPaused();
		((MyApplication) getApplication()).startActivityTransitionTimer();
		super.onPause();
	}

	private void showList(Intent intent) {
		List<String> rows = new ArrayList<String>();
		if (SHOW_CHATTHREAD.equals(intent.getAction())) {
			String from = intent.getStringExtra("from");
			MessageDataSource messages = new MessageDataSource(this);
			// The party name picks that party's own message table.
			messages.open(from);
			for (MessageModel message : messages.getAllMessage(from)) {
				rows.add(message.getSender() + ": " + message.getText());
			}
			// Marks the open table's unread messages as read, then the same party's conversation
			// row.
			messages.updateAllMsgStatusAsReadFromUnread();
			messages.close();
			ConversationDataSource conversations = new ConversationDataSource(this);
			conversations.open();
			conversations.updateConversationStatusAsReadFromUnread(from);
			conversations.close();
		} else {
			DBAdapter db = new DBAdapter(this).open();
			Cursor calls = db.getAllCalls();
			while (calls.moveToNext()) {
				// Columns are found by name, so getAllCalls can reorder its projection without
				// breaking this.
				rows.add(calls.getString(calls.getColumnIndex("name")) + " " + calls.getString(calls.getColumnIndex("number")));
			}
			calls.close();
			db.close();
		}
		// A fresh adapter each time replaces the whole list.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
