/*
 * Robolectric tests of the chat stores and the date conversion against real SQLite databases in
 * the application context. The first builds conversations through checkConversation and checks one
 * row per party, updated in place, newest first; the second opens a per-party table whose name
 * holds a double quote and walks status, path and delete updates; the third checks the 12-hour to
 * 24-hour conversion at midnight, noon and the last second of a day.
 */
package com.welmevik.chat.databases;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.welmevik.chat.ui.ChatUtils;
import com.welmevik.chat.ui.MyChatManager.Status;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void conversationsKeepOneRowPerPartyNewestFirst() {
        ConversationDataSource conversations = new ConversationDataSource(context);
        conversations.open();
        conversations.checkConversation("1002", "hi", "2026-01-01 09:00:00", Status.UNREAD.intValue);
        conversations.checkConversation("1003", "yo", "2026-01-01 10:00:00", Status.SEND.intValue);
        // The second call for 1002 updates its row instead of adding one, so two rows remain and
        // 1002 is newest at 11:00.
        conversations.checkConversation("1002", "again", "2026-01-01 11:00:00", Status.UNREAD.intValue);

        List<ConversationModel> all = conversations.getAllConversations();
        assertEquals(2, all.size());
        // Newest first: 11:00 for 1002 comes before 10:00 for 1003.
        assertEquals("1002", all.get(0).getRemoteparty());
        assertEquals("again", all.get(0).getLastText());

        conversations.updateMsgStatusAsReceivedInConversationTable("1003", Status.DELIVERED.intValue);
        assertEquals(Status.DELIVERED.intValue, conversations.getSingleConversations("1003").get(0).getLastMsgStatus());
        conversations.updateConversationStatusAsReadFromUnread("1002");
        assertEquals(Status.READ.intValue, conversations.getSingleConversations("1002").get(0).getLastMsgStatus());

        // all.get(0) is the 1002 row, so only 1003 remains.
        conversations.deleteConversation(all.get(0));
        assertEquals(0, conversations.getSingleConversations("1002").size());
        assertEquals(1, conversations.getAllConversations().size());
        conversations.close();
    }

    @Test
    public void messagesOfEachPartyInTheirOwnTable() {
        MessageDataSource messages = new MessageDataSource(context);
        // A double quote in the party name checks that such a name still yields a working table.
        messages.open("a\"b");
        MessageModel first = messages.createMessage("a\"b", "one", Status.UNREAD.intValue, "id1");
        // "ME" is only the sender value; the row still goes into the open a"b table.
        messages.createMessage("ME", "two", Status.TRYING.intValue, "id2");
        assertEquals("one", first.getText());
        assertEquals("id1", first.getDelieveryID());

        // Afterwards id1 reads READ, while id2 is set to DELIVERED through its delivery id on the
        // next line.
        messages.updateAllMsgStatusAsReadFromUnread();
        messages.updateMsgStatusAsReceivedInMsgTable("id2", Status.DELIVERED.intValue);
        List<MessageModel> thread = messages.getAllMessage("a\"b");
        assertEquals(2, thread.size());
        // Rows come back in insert order, id1 then id2.
        assertEquals(Status.READ.intValue, thread.get(0).getStatus());
        assertEquals(Status.DELIVERED.intValue, thread.get(1).getStatus());

        // The path replaces the row's text, so the next assert reads it through getText.
        messages.updateMsgPathAsReceivedInMsgTable("id1", Status.DOWNLOAD_COMPLETED.intValue, "/tmp/x.png");
        assertEquals("/tmp/x.png", messages.getAllMessage("a\"b").get(0).getText());

        messages.deleteMessage(thread.get(1));
        assertEquals(1, messages.getAllMessage("a\"b").size());

        // Opening another party switches to that party's table, empty on first use.
        messages.open("1003");
        assertEquals(0, messages.getAllMessage("1003").size());
        messages.close();
    }

    @Test
    public void dateTurnsInto24HourSortableText() {
        // Same default-locale pattern the conversion parses, so month names and AM/PM text match
        // on both sides.
        SimpleDateFormat appFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a");
        // Month index 2 is the third month, since GregorianCalendar counts months from 0; 00:15:30
        // prints as 12:15:30 AM and must come back as hour 00.
        assertEquals("2026-03-05 00:15:30", ChatUtils.parseDateToyyyyMMdd_hhmmss(
                appFormat.format(new GregorianCalendar(2026, 2, 5, 0, 15, 30).getTime())));
        // Noon prints as 12:15:30 PM and must stay 12.
        assertEquals("2026-03-05 12:15:30", ChatUtils.parseDateToyyyyMMdd_hhmmss(
                appFormat.format(new GregorianCalendar(2026, 2, 5, 12, 15, 30).getTime())));
        // 23:59:59 prints as 11:59:59 PM and must give 23.
        assertEquals("2026-03-05 23:59:59", ChatUtils.parseDateToyyyyMMdd_hhmmss(
                appFormat.format(new GregorianCalendar(2026, 2, 5, 23, 59, 59).getTime())));
    }
}
