/*
 * Keeps one summary row per remote party in a SQLite table named "conversations", holding the last
 * text, its timestamp and a last-message status. Callers must call open() before any other method,
 * because every query and update goes through the database field that open() sets.
 * checkConversation is the main write path: it looks up the party with getSingleConversations and
 * then either updates that row or inserts a new one through createConversation. All rows are
 * turned into ConversationModel objects by cursorToConversation.
 */
package com.welmevik.chat.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.welmevik.chat.ui.ChatUtils;
import com.welmevik.chat.ui.MyChatManager;

import java.util.ArrayList;
import java.util.List;

public class ConversationDataSource {

	// Database fields
    private SQLiteDatabase database;
    /**
     * Supplies the writable database in open(); close() closes it through this helper.
     */
    private MySQLiteHelper_CON dbHelper;
    
    /**
     * The order here fixes the cursor indexes 0 to 4 used in cursorToConversation. Reordering it
     * remaps the fields.
     */
    private String[] allColumns = { "_id",
    								"remoteparty",
									"lasttext",
									"timestamp",
									"lastmsgstatus"

    };
    
    /**
     * Only builds the helper, so the database field stays null until open() runs.
     */
    public ConversationDataSource(Context context) {
    	dbHelper = new MySQLiteHelper_CON(context);
		
	}
    /**
     * Must run before any query, insert, update or delete, since each of them uses database
     * directly.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }
    public void close() {
        dbHelper.close();
    }
    
    /**
     * Works as an upsert keyed on remoteparty. If one or more rows match, only the first row's
     * lasttext, timestamp and status change, matched by its _id. If none match, a new row is
     * inserted.
     */
    public void checkConversation(String remoteparty,String lasttext,String timestamp,int lastmsgstatus) {
    	
    	List<ConversationModel> conv_lst = getSingleConversations(remoteparty);
    	if(conv_lst.size()>0){
    		
    		ContentValues cv = new ContentValues();
    		 cv.put("lasttext",lasttext);
    		 cv.put("timestamp",timestamp);
    		 cv.put("lastmsgstatus",lastmsgstatus);
    		 database.update("conversations", cv,"_id"+"="+conv_lst.get(0).getId(),null);
    	
    	}else{
    		
    		createConversation(remoteparty,lasttext,timestamp,lastmsgstatus);
    		
    	}
    	
    }
    
    /**
     * Returns every row whose remoteparty equals conver_id, bound as a query argument. The list is
     * empty, not null, when nothing matches, and checkConversation relies on that to choose
     * insert.
     */
    public List<ConversationModel> getSingleConversations(String conver_id) {
		List<ConversationModel> convesations = new ArrayList<ConversationModel>();
		Cursor cursor = database.query("conversations",
				allColumns, "remoteparty = ?", new String[]{conver_id} , null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ConversationModel convesation = cursorToConversation(cursor);
			convesations.add(convesation);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return convesations;
	}
    
    
    /**
     * Reads the row back by the id that insert returned, so the model it returns carries the
     * generated _id together with the stored values.
     */
    public ConversationModel createConversation(String sender,String text,String timestamp,int lastmsgstatus) {
		ContentValues values = new ContentValues();
		values.put("remoteparty", sender);
		values.put("lasttext", text);
		values.put("timestamp", timestamp);
		values.put("lastmsgstatus", lastmsgstatus);

		long insertId = database.insert("conversations",
				null, values);
		Cursor cursor = database.query("conversations",
				allColumns, "_id" + " = " + insertId,
				null, null, null, null);
		cursor.moveToFirst();
		ConversationModel newConversation = cursorToConversation(cursor);
		cursor.close();
		return newConversation;
	}
    
    /**
     * Deletes by the model's _id alone, so the model's other fields do not affect which row is
     * removed.
     */
    public void deleteConversation(ConversationModel conversation) {
		long id = conversation.getId();
		if(ChatUtils.isDebug)
		System.out.println("Conversation deleted with id: " + id);
		
		database.delete("conversations", "_id"
				+ " = " + id, null);
		
		
	}
    
    /**
     * Sets the same status on every row for this sender, bound as an argument, whatever status
     * those rows had before.
     */
    public void updateMsgStatusAsReceivedInConversationTable(String sender,int msgstat){
    	 ContentValues cv = new ContentValues();
		 cv.put("lastmsgstatus",msgstat);
		 database.update("conversations", cv,"remoteparty = ?",new String[]{String.valueOf(sender)});
    }
    
    /**
     * Returns all conversations ordered by the stored timestamp value, largest first.
     */
    public List<ConversationModel> getAllConversations() {
		List<ConversationModel> convesations = new ArrayList<ConversationModel>();
		Cursor cursor = database.query("conversations",
				allColumns, null, null, null, null, "timestamp"+" DESC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ConversationModel convesation = cursorToConversation(cursor);
			convesations.add(convesation);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return convesations;
	}
    
	   /**
	    * Unlike updateMsgStatusAsReceivedInConversationTable, this always writes the READ status
	    * value.
	    */
	   public void updateConversationStatusAsReadFromUnread(String user){
	   	 ContentValues cv = new ContentValues();
		 cv.put("lastmsgstatus",MyChatManager.Status.READ.intValue);
		 database.update("conversations", cv,"remoteparty = ?",new String[]{String.valueOf(user)});
    }
  
    
    
    /**
     * Reads columns by position, so it depends on the cursor being built from allColumns in its
     * declared order: 0 is _id, 4 is lastmsgstatus.
     */
    private ConversationModel cursorToConversation(Cursor cursor) {
		ConversationModel convesation = new ConversationModel();
		convesation.setId(cursor.getLong(0));
		convesation.setRemoteparty(cursor.getString(1));
		convesation.setLastText(cursor.getString(2));
		convesation.setTimeStamp(cursor.getString(3));
		convesation.setLastMsgStatus(cursor.getInt(4));
		
		return convesation;
	}

}
