/*
 * Tests MsgManager's static helpers for contacts, presence and the SIP message store against the
 * ContactsProvider class registered for the contacts authority before each test. Setup adds Alice
 * with a custom label and Bob with a mobile number, and keeps the contact IDs that
 * getNewestContactID reports after each insert. Contacts are stored with a dash, as in 555-0101,
 * while most lookups pass digits only, as in 5550101, and the tests require those lookups to find
 * them. addContact is public and static so other tests can create contacts the same way.
 */
package com.welmevik.dialer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class MsgManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Contact IDs of the two contacts from setup, taken from getNewestContactID right after each
     * insert.
     */
    private int alice, bob;

    /** Makes a contact as an app does, through the ContentResolver; label null is a mobile number. */
    public static int addContact(String name, String number, String label) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // An empty raw contact is inserted first; its ID, parsed from the returned URI, ties the
        // name and phone rows to it.
        long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, values);
        // The same ContentValues is reused, so it is cleared to keep name fields out of the phone
        // row.
        values.clear();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        // A null label stores a mobile number with a null LABEL; any other label stores a
        // custom-type number carrying that text.
        values.put(Phone.TYPE, label == null ? Phone.TYPE_MOBILE : Phone.TYPE_CUSTOM);
        values.put(Phone.LABEL, label);
        resolver.insert(Data.CONTENT_URI, values);
        // Relies on the contact just inserted being the newest; the long ID is narrowed to int.
        return (int) MsgManager.getNewestContactID(RuntimeEnvironment.getApplication());
    }

    @Before
    public void contacts() {
        // Registered in every test, since Robolectric starts each test with a fresh application.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        alice = addContact("Alice", "555-0101", "BririVex");
        bob = addContact("Bob", "555-0202", null);
    }

    @Test
    public void presence() {
        // With no presence set, the status reads invisible.
        assertEquals("invisible", MsgManager.getPresenceStatus(app, alice));
        MsgManager.setContactPresence(app, MsgManager.getRawContactId(app, alice), 2);
        // Setting presence twice leaves one row of MsgManager's MIME type, so a second call
        // updates that row instead of adding one.
        MsgManager.setContactPresence(app, MsgManager.getRawContactId(app, alice), 3);
        assertEquals("busy", MsgManager.getPresenceStatus(app, alice));
        try (Cursor rows = app.getContentResolver().query(Data.CONTENT_URI, null, Data.MIMETYPE + "=?",
                new String[] {MsgManager.MIMETYPE}, null)) {
            assertEquals(1, rows.getCount());
        }
        // Bob is found by his number without the dash, and presence 1 reads as offline.
        MsgManager.updateContactPresence(app, "5550202", 1);
        assertEquals("offline", MsgManager.getPresenceStatus(app, bob));

        // Reset returns only Alice's number, in digits only; afterwards Alice reads invisible
        // again while Bob still reads offline.
        assertEquals(List.of("5550101"), MsgManager.resetAllContacts(app));
        assertEquals("invisible", MsgManager.getPresenceStatus(app, alice));
        assertEquals("offline", MsgManager.getPresenceStatus(app, bob));
    }

    @Test
    public void lookUps() {
        // An unknown contact ID yields -1 rather than an exception.
        assertEquals(-1, MsgManager.getRawContactId(app, 999));
        assertEquals("555-0101", MsgManager.getSipNumberByContactId(app, alice));
        // Alice's custom-label number comes back as stored, dash included, while Bob's mobile
        // number gives an empty string.
        assertEquals("", MsgManager.getSipNumberByContactId(app, bob));
        assertEquals("Bob", MsgManager.getContactName(app, String.valueOf(bob)));
        // The name lookup takes the ID as a string and returns an empty string for an unknown ID.
        assertEquals("", MsgManager.getContactName(app, "999"));
        MsgManager.ContactInfo info = MsgManager.getContactInfoFromNumber(app, "5550101");
        assertEquals("Alice", info.name);
        assertEquals(alice, info.id);
        info = MsgManager.getContactInfoFromNumber(app, "5559999");
        // An unknown number falls back to the number itself as the name, with ID -1.
        assertEquals("5559999", info.name);
        assertEquals(-1, info.id);

        // After deletion Bob is found neither by ID nor by number, and Alice is the newest contact
        // again.
        MsgManager.deleteContact(app, String.valueOf(bob));
        assertEquals(-1, MsgManager.getRawContactId(app, bob));
        assertEquals(-1, MsgManager.getContactInfoFromNumber(app, "5550202").id);
        assertEquals(alice, MsgManager.getNewestContactID(app));
    }

    /**
     * Counts rows of the SIP message table matching the selection; a null selection counts every
     * row.
     */
    private int count(String where, String... args) {
        try (Cursor rows = app.getContentResolver().query(SipMessage.MESSAGE_URI, null, where, args, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void messageStore() {
        MsgManager.addReceivedMessage(app, "m1", "5550101", "hello");
        MsgManager.addReceivedMessage(app, "m2", "5550101", "again");
        MsgManager.addNewMessage(app, "m3", "5550101", String.valueOf(alice), "reply");
        MsgManager.addReceivedMessage(app, "m4", "5550303", "stranger");
        assertEquals(1, count("msg=? AND contact=?", "m1", String.valueOf(alice)));
        // A sender not in the contacts is stored with -1 in the contact column.
        assertEquals(1, count("msg=? AND contact=?", "m4", "-1"));

        MsgManager.UnreadMessageInfo thread = MsgManager.getNumberofUnreadMessages(app, "5550101");
        // Alice's thread has two unread messages, m1 and m2; the outgoing m3 is not counted but is
        // reported as the last text.
        assertEquals(2, thread.number);
        assertEquals("reply", thread.last);
        // The total spans all threads: two from Alice plus the stranger's m4.
        assertEquals(3, MsgManager.getTotalNumberofUnreadMessages(app));

        MsgManager.setMessageReadStatus(app, "m1", "5550101", true);
        assertEquals(1, MsgManager.getNumberofUnreadMessages(app, "5550101").number);
        MsgManager.setMessageStatus(app, "m3", "5550101", 2);
        // Status 2 leaves the row's type at 2, while status 0 changes its type to 6.
        assertEquals(1, count("msg=? AND status=2 AND type=2", "m3"));
        MsgManager.setMessageStatus(app, "m3", "5550101", 0);
        assertEquals(1, count("msg=? AND status=0 AND type=6", "m3"));

        // Only the three rows for 5550101 are removed, leaving the stranger's; deleteAllThreads
        // then empties the table.
        MsgManager.deleteAllMessages(app, "5550101");
        assertEquals(1, count(null));
        MsgManager.deleteAllThreads(app);
        assertEquals(0, count(null));
    }
}
