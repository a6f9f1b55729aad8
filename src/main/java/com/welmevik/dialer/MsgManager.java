/*
 * Reads and writes phone contacts and message rows through content providers. Presence lives in
 * one custom-MIME data row per raw contact: a contact ID is first resolved to its first raw
 * contact by getRawContactId, then setContactPresence updates that row or inserts it if missing,
 * and getPresenceStatus reads it back. Phone rows whose type label matches breezeContact mark the
 * contacts that take part in presence. The message methods insert, update, count and delete rows
 * at SipMessage.MESSAGE_URI or a per-thread URI, matching rows by receiver or sender together with
 * the msg column. Each query cursor is closed inside the method that opened it.
 */
package com.welmevik.dialer;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MsgManager {
	
    /**
     * The authority of this application's provider
     */
    public static final String AUTHORITY = "com.welmevik.dialer";
    /**
     * Base MIME type of a directory of items.
     */
    public static final String BASE_DIR_TYPE = "vnd.android.cursor.dir/vnd.welmevik";
    /**
     * Base MIME type of a single item.
     */
    public static final String BASE_ITEM_TYPE = "vnd.android.cursor.item/vnd.welmevik";
    /**
     * MIME type of the contact data rows holding presence information.
     */
    public static final String MIMETYPE = "vnd.android.cursor.item/breeze";
    
	//sort order for contact queries
    private static final String PEOPLE_SORT = "display_name COLLATE LOCALIZED ASC";
    //predefined presence values
    
    public static final String presence_online = "online";
    public static final String presence_offline = "offline";
    public static final String presence_busy = "busy";
    public static final String presence_invisible = "invisible";
    
    public static final String contactDelimeter = ";";
    
    public static long lastAddedContactID = -1;
    
    public static final String breezeContact = "BririVex";
    
    /**
     * Maps a numeric presence code to a string (0 invisible, 1 offline, 2 online, 3 busy, any
     * other value invisible) and stores it as DATA1 of the raw contact's presence row. Any
     * exception from the provider is caught and only logged, so the caller gets no signal that the
     * write failed.
     */
    public static void setContactPresence(Context ct, long rawContactID, int setPresence){
		String breezePresence = null;
		switch (setPresence){
		case 0:
			breezePresence = presence_invisible;
			break;
		case 1:
			breezePresence = presence_offline;
			break;
		case 2:
			breezePresence = presence_online;
			break;
		case 3:
			breezePresence = presence_busy;
			break;
		default:
			breezePresence = presence_invisible;
		}

		try {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.DATA1, breezePresence);
			// The update returns the number of rows it changed, so 0 means this raw contact has no
			// presence row yet and control falls through to the insert.
			int mod = ct.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, Data.RAW_CONTACT_ID + "="+ rawContactID + " AND " + ContactsContract.Data.MIMETYPE + "= '" + MIMETYPE +"'", null);
			
			// no presence row yet: insert one
			if (mod == 0){
				// The insert reuses the same ContentValues, which already hold DATA1. It adds the
				// raw contact link and MIME type that a new data row needs, so later updates and
				// getPresenceStatus find it.
				values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactID);  
				values.put(ContactsContract.Data.MIMETYPE, MIMETYPE);
				ct.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			}
		}
		catch (Exception e){
		Log.v("MSGManager", "savePresence failed");
		}
    }
    
    
    /**
     * Looks up every contact whose phone number matches contactURI through PhoneLookup and sets
     * the presence on the first raw contact of each match. With no match the loop never runs and
     * nothing is written.
     */
    public static void updateContactPresence(Context c, String contactURI, int setPresence){
		long rawContactID = -1;
    	Uri uriNumber2Contacts = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactURI));
		String columns[] = new String[] {PhoneLookup.DISPLAY_NAME, PhoneLookup._ID};
		Cursor contactLookupCursor = c.getContentResolver().query(uriNumber2Contacts, columns, null, null, PEOPLE_SORT);
		try {
			while(contactLookupCursor.moveToNext()){
				int phoneID = contactLookupCursor.getInt(contactLookupCursor.getColumnIndex(PhoneLookup._ID));
				rawContactID = MsgManager.getRawContactId(c, phoneID);
				MsgManager.setContactPresence(c, rawContactID, setPresence);
			}
		}
		finally {
			contactLookupCursor.close();
		}
	}
    
	/**
	 * Result of getContactInfoFromNumber; id -1 with name equal to the queried number means no
	 * contact matched.
	 */
	public static final class ContactInfo {
	    public String name;
	    public int id;
		
	}

    /**
     * Returns -1 when the contact has no raw contacts. When it has several, the provider's default
     * order decides which one is treated as first.
     */
    public static long getRawContactId(Context c, int contactId) {
        // first raw contact of the given contact
    	long rawContactId = -1;
    	String rawContactSelectWhere = ContactsContract.RawContacts.CONTACT_ID + "=?";

        Cursor rawContactIdCur = c.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID}, rawContactSelectWhere, new String[] { String.valueOf(contactId) }, null);
        try {
            if (rawContactIdCur.moveToFirst()) {
            	rawContactId = rawContactIdCur.getLong(0);
            }
        } finally {
        	rawContactIdCur.close();
        }
        return rawContactId;
        
    }
    
	/**
	 * Falls back to invisible when no presence row exists, so a missing row reads the same as code
	 * 0 written by setContactPresence.
	 */
	public static String getPresenceStatus(Context c, int contactId){
    	String contactPresence = presence_invisible;
    	long rawContactId = getRawContactId(c, contactId);
    	
    	Cursor presenceCursor = c.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.DATA1}, Data.RAW_CONTACT_ID + "="+ rawContactId + " AND " + ContactsContract.Data.MIMETYPE + "= '" + MIMETYPE +"'", null, null);
        try {
            if (presenceCursor.moveToFirst()) {
            	contactPresence = presenceCursor.getString(0);
            }
        } finally {
        	presenceCursor.close();
        }
        
        return contactPresence;
    }
	
	/**
	 * The column order matters: resetAllContacts reads LABEL, TYPE and NUMBER by position as
	 * indexes 2, 3 and 4.
	 */
	private static final String[] PHONE_PROJECTION = new String[] {
	        Phone._ID,
	        Phone.DISPLAY_NAME,
	        Phone.LABEL,
	        Phone.TYPE,
	        Phone.NUMBER,
	        Phone.CONTACT_ID,
	        Phone.IS_SUPER_PRIMARY,
	    };	
	
	/**
	 * Sets all contacts with a BririVex-labelled number to the invisible state
	 * and returns their numbers without separators.
	 */
	public static List<String> resetAllContacts(Context context){
		List<String> presenceContacts = new ArrayList<String>();
        Uri uriNumber2Contacts = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		Cursor constantsCursor = context.getContentResolver().query(uriNumber2Contacts,
				PHONE_PROJECTION, null, null, PEOPLE_SORT);
		try {
			while (constantsCursor.moveToNext()) {
				// Rows with no TYPE are skipped. getTypeLabel returns the custom LABEL for custom
				// types, so the check below matches a custom label of "BririVex" in any letter
				// case.
				if (!constantsCursor.isNull(3)){
					int type = constantsCursor.getInt(3);
					String label = constantsCursor.getString(2);
					String labelText = (String) Phone.getTypeLabel(context.getResources(), type, label);
					String formattednumber = constantsCursor.getString(4);
					if (labelText.equalsIgnoreCase(breezeContact)) {
						// A contact with several BririVex-labelled numbers is reset once per
						// number, and each number is added to the list.
						int contactID = constantsCursor.getInt(constantsCursor.getColumnIndex(Phone.CONTACT_ID));
						
						long rawContactID = getRawContactId(context, contactID);
						setContactPresence(context, rawContactID, 0);
						// stripSeparators drops formatting characters but keeps digits and dial
						// characters, so for example "555-0100" is added as "5550100".
						String number = PhoneNumberUtils.stripSeparators(formattednumber);
						presenceContacts.add(number);
					}
				}
			}
		} 
		finally {
			if (constantsCursor != null){
				constantsCursor.close();
			}
		}
		
		return presenceContacts;
    }
	
	private static final String[] PROJECTION_FILTERED_MEMBERS = {
            RawContacts._ID,
            RawContacts.CONTACT_ID,
    };
	
	/**
	 * Sorts raw contacts by _id descending and takes the first row, which is the one with the
	 * highest raw ID. It returns that row's CONTACT_ID (index 1 of PROJECTION_FILTERED_MEMBERS),
	 * not the raw contact ID, or -1 when no raw contacts exist.
	 */
	public static long getNewestContactID(Context ctx){
		String order = "_id DESC";
		long returnLastAddedContact = -1;
		Cursor thiscursor = ctx.getContentResolver().query(RawContacts.CONTENT_URI, PROJECTION_FILTERED_MEMBERS, null, null, order);
		try{
		if (thiscursor.moveToFirst()){
			returnLastAddedContact = thiscursor.getLong(1);
		}
		}
		finally {
			thiscursor.close();
		}
		return returnLastAddedContact;
	}
	
	/**
	 * Returns "" unless the first phone row of the contact has the BririVex label. Later rows are
	 * never checked.
	 */
	public static String getSipNumberByContactId(Context context, long customContactID){
		
		String selectcstring = ContactsContract.Data.CONTACT_ID + "=?";
		String resultNumber = "";

        // Despite its name, this cursor holds phone data rows for the contact, not raw contact
        // IDs.
        Cursor rawContactIdCur = context.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone._ID, Phone.LABEL, Phone.TYPE, Phone.NUMBER}, selectcstring, new String[] { String.valueOf(customContactID) }, null);
        try {
        	if (rawContactIdCur.moveToFirst() && !rawContactIdCur.isNull(2)) {
					int type = rawContactIdCur.getInt(2);
					String label = rawContactIdCur.getString(1);
					String labelText = (String) Phone.getTypeLabel(context.getResources(), type, label);
					if (labelText.equalsIgnoreCase(breezeContact)) {
						// The number is returned as stored, separators included, unlike the
						// stripped numbers in resetAllContacts.
						resultNumber = rawContactIdCur.getString(3);
					}
        	}
        } finally {
        	rawContactIdCur.close();
        }
		return resultNumber;
		
	}
    
    //Updates the type and status of a sent message
    public static void setMessageStatus(Context context, String ObjectID, String Receiver, int msgType) {
    	ContentValues updateValues = new ContentValues();
    	
    	int clst;
        // Maps the status code to a message type: 0 and 1 give 6, 2 gives 2, and 3 or any other
        // value gives 5. The raw msgType itself is stored separately in the status column.
        switch (msgType) {
			case 0:
			case 1:
				clst = 6;
			break;
			case 2:
				clst = 2;
			break;
			case 3:
				clst = 5;
			break;
			default:
				clst = 5;
				break;
        	
        }
        
        updateValues.put("type", clst);
    	updateValues.put("status", msgType);
    	
    	// Updates every row with this receiver and msg value; if nothing matches, no row changes
    	// and no error is raised.
    	context.getContentResolver().update(SipMessage.MESSAGE_URI, updateValues, "receiver=? AND msg=?", new String[]{Receiver, ObjectID});
    		
    }
    
    /**
     * Resolves the sender to a contact with PhoneLookup. If several contacts match, the last row
     * of the name-sorted cursor wins; with no match the stored contact ID is the string "-1". The
     * message is stored with receiver "SELF" and type 1.
     */
    public static void addReceivedMessage(Context context, String ObjectID, String Sender, String body) {
		Uri uriNumber2Contacts = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(Sender));
		String columns[] = new String[] {PhoneLookup.DISPLAY_NAME, PhoneLookup._ID};
		
		int contactId = -1;
		Cursor contactLookupCursor = context.getContentResolver().query(uriNumber2Contacts, columns, null, null, PEOPLE_SORT);
		try {
			while(contactLookupCursor.moveToNext()){
				contactId = contactLookupCursor.getInt(contactLookupCursor.getColumnIndex(PhoneLookup._ID));
			}
		}
		finally {
			contactLookupCursor.close();
		}
		SipMessage m = new SipMessage(Sender, "SELF", Integer.toString(contactId), body, "text", System.currentTimeMillis(), 1, ObjectID);
    	context.getContentResolver().insert(SipMessage.MESSAGE_URI, m.getContentValues());
    	
    }
    
    public static void addNewMessage(Context context, String Sender, String Receiver, String ContactID, String body){
    	// Outgoing messages use sender "SELF" and type 6, the same type that status codes 0 and 1
    	// map to in setMessageStatus. They are marked read so they are not counted as unread.
    	SipMessage m = new SipMessage("SELF", Receiver, ContactID, body, "text", System.currentTimeMillis(), 6, Sender);
    	m.read = true;
    	context.getContentResolver().insert(SipMessage.MESSAGE_URI, m.getContentValues());
    	
    }

    public static void setMessageReadStatus(Context context, String ObjectID, String Sender, boolean msgReadStatus) {
    	ContentValues updateValues = new ContentValues();
    	
    	updateValues.put("read", msgReadStatus);
    	// The boolean is written to the read column; getTotalNumberofUnreadMessages counts rows
    	// where read equals "0", so passing false makes the message count as unread again.
    	context.getContentResolver().update(SipMessage.MESSAGE_URI, updateValues, "sender=? AND msg=?", new String[]{Sender, ObjectID});
    }
    
    public static void deleteAllMessages(Context context, String ThreadID){
		
		
		// Organize the URI
		Builder builder = SipMessage.THREAD_ID_URI_BASE.buildUpon();
		// appendEncodedPath adds ThreadID without escaping it, so the ID must already be a valid
		// path segment.
		builder.appendEncodedPath(ThreadID);
		Uri URI_THREAD_ID = builder.build();			
		
		context.getContentResolver().delete(URI_THREAD_ID, null, null);
    }
    
public static void deleteAllThreads(Context context){
		
		// A null selection deletes every message row across all threads.
		context.getContentResolver().delete(SipMessage.MESSAGE_URI, null, null);
    }


	/**
	 * number holds the unread count for one thread, and last holds column 3 of the final row in
	 * that thread's cursor.
	 */
	public static final class UnreadMessageInfo {
	    int number;
		String last;
	}
    
	public static UnreadMessageInfo getNumberofUnreadMessages(Context context, String ThreadID){
		UnreadMessageInfo mio = new UnreadMessageInfo();
		int UnreadMessagesCount = 0;
		
		// Organize the URI
		Builder builder = SipMessage.THREAD_ID_URI_BASE.buildUpon();
		builder.appendEncodedPath(ThreadID);
		Uri URI_THREAD_ID = builder.build();			
		
		Cursor threadMessagesList = context.getContentResolver().query(URI_THREAD_ID, null, null, null, null);
		
		try {
		// Each row's read flag (1 read, 0 unread) is added to a running sum. For example, 5
		// messages of which 3 are read give a sum of 3, so the unread count is 5 − 3 = 2.
		while (threadMessagesList.moveToNext()) {
			// Columns are read by index from a null projection, which returns all columns, so
			// these indexes depend on the provider's column order.
			int isRead = threadMessagesList.getInt(9);
			UnreadMessagesCount += isRead;
			mio.last = threadMessagesList.getString(3);
			}
		// messages minus the read ones
		UnreadMessagesCount = threadMessagesList.getCount() - UnreadMessagesCount;
		}
		finally {
			if (threadMessagesList != null){
				threadMessagesList.close();
			}
		}
		mio.number = UnreadMessagesCount;
		
		return mio;
	}
	
	public static int getTotalNumberofUnreadMessages(Context context){
		int UnreadMessagesCount = 0;
		
		String selection = "read=?";
        String pString = "0";
        
		Cursor threadList = context.getContentResolver().query(SipMessage.MESSAGE_URI, null, selection, new String[] { pString }, null);
		
		// The count covers rows with read equal to "0" in every thread, not just one.
		UnreadMessagesCount = threadList.getCount();
		threadList.close();
		return UnreadMessagesCount;
	}
	
	
/**
 * Returns "" when no contact has this ID. If several rows come back, the last row's name is kept.
 */
public static String getContactName(Context ctx, String contactId){
		
		String contactName = "";
		String selectcstring = ContactsContract.Contacts._ID + " = ?";
        String[] selectcargstring = { contactId };
		String[] projectionArgs = { ContactsContract.Contacts.DISPLAY_NAME };

		Cursor nmCur =       
	              ctx.getContentResolver().query( 
	              ContactsContract.Contacts.CONTENT_URI, 
	              projectionArgs, selectcstring, selectcargstring, null);
	      
	      if (nmCur.getCount() > 0) {
	
	            while (nmCur.moveToNext()) {
	               contactName =  nmCur.getString(nmCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	            }
	      }  
	      nmCur.close();
	      return contactName;
	}

	
	/**
	 * The defaults (name set to the number, id -1) are returned when the phone filter finds
	 * nothing; otherwise the first match's display name and contact ID replace them.
	 */
	public static ContactInfo getContactInfoFromNumber(Context ctx, String number){
		
		ContactInfo mInfo = new ContactInfo();
		mInfo.name = number;
		mInfo.id = -1;
		
		Uri contactUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
		        Uri.encode(number));

		Cursor c =
		    ctx.getContentResolver().query(contactUri, PHONE_PROJECTION, null, null, null);
		try {
		    if (c.moveToFirst()) {
		        String name = c.getString(c.getColumnIndex(Phone.DISPLAY_NAME));
		        int id = c.getInt(c.getColumnIndex(Phone.CONTACT_ID));
		        mInfo.name = name;
		        mInfo.id = id;
		    }
		} finally {
		    if (c != null) {
		        c.close();
		    }
		}
        
        return mInfo;
	}
	
	
	/**
	 * Deletes all raw contacts belonging to contact ID in one batch. RemoteException and
	 * OperationApplicationException are printed and swallowed, so the caller cannot tell whether
	 * the delete happened.
	 */
	public static void deleteContact(Context context, String ID){
		ArrayList<ContentProviderOperation> ops =
		         new ArrayList<ContentProviderOperation>();
		  
		  String where = ContactsContract.RawContacts.CONTACT_ID + "=?";
		  String[] params = new String[] {ID};
		  ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
		            .withSelection(where,params)
		            .build());

		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}

	}

}
