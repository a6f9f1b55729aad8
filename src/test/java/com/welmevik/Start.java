/*
 * Boots the app in Robolectric in the order it needs: the application, a contacts provider,
 * sign-in preferences, then the activity from the package's launch intent. Robolectric only
 * records startService calls, so the test builds the service Tabbar asked for itself, waits,
 * drains the main looper and then reads the screen.
 */
package com.welmevik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.bririvex.dialer.R;
import com.welmevik.dialer.SipService;
import com.welmevik.newdesign.Tabbar;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.ContactsProvider;

/**
 * The app's start under Robolectric, its host here (see README): the manifest's Application, then
 * Tabbar as the launcher starts it, for a signed-in user. Prints what Tabbar shows and saves
 * target/tabbar.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Registers the contacts provider under the contacts authority, so contacts queries
        // resolve to it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // commit, not apply, writes the values before the activity and service read them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerIP", "localhost")
                .putString("AuthId", "1001").putString("Password", "pass1001").putBoolean("signin", true)
                .putString("SoftswitchIP", "127.0.0.1").commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, postCreate, resume and visible, so Tabbar's receiver is
        // registered before the service starts.
        Tabbar tabbar = Robolectric.buildActivity(Tabbar.class, launch).setup().get();
        // The host creates the service that Tabbar started.
        Robolectric.buildService(SipService.class, shadowOf(app).getNextStartedService()).create();
        // The sleep gives other threads time; idling the main looper then runs work they queued on
        // it, such as broadcasts.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Tabbar title: " + tabbar.getTitle());
        ListView list = (ListView) tabbar.findViewById(R.id.list);
        // The label says call log because the launch intent's action is not SHOW_CHATTHREAD.
        System.out.println("Tabbar list (call log): " + list.getAdapter().getCount() + " rows");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }

        View decor = tabbar.getWindow().getDecorView();
        // A zero window width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target folder must already exist; FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/tabbar.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/tabbar.png");
    }
}
