/*
 * Launches Tabbar through Robolectric and checks three things: the activity runs under
 * MyApplication, the list with id R.id.list starts empty, and starting the activity requests
 * SipService. Teardown destroys the MyChatManager singleton so no chat connection carries into the
 * next test.
 */
package com.welmevik.newdesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.bririvex.dialer.R;
import com.welmevik.chat.ui.MyChatManager;
import com.welmevik.dialer.MyApplication;
import com.welmevik.dialer.SipService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabbarTest {

    @After
    public void tearDown() {
        MyChatManager.getInstance(RuntimeEnvironment.getApplication()).destroyChatManager();
    }

    @Test
    public void appStartsTabbarWithItsList() {
        Tabbar tabbar = Robolectric.setupActivity(Tabbar.class);
        assertTrue(tabbar.getApplication() instanceof MyApplication);
        ListView list = (ListView) tabbar.findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount());
        // The first service Tabbar starts must be SipService.
        assertEquals(SipService.class.getName(), shadowOf(tabbar).getNextStartedService().getComponent().getClassName());
    }
}
