/*
 * Runs the sync adapter of SyncDataService against ApiServer for a signed-in account, then checks
 * the notifications it posts and the last sync time it stores. setUp fixes the wall clock and
 * clears the cached adapter before each test, so both the stored time and the adapter's
 * application are predictable.
 */
package com.elnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.ListView;

import com.elnelor.sync.SyncDataService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SyncDataTest {
    private Context app;
    private Account account;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // Robolectric's wall clock starts in 1970; the sync stores the time it ran.
        SystemClock.setCurrentTimeMillis(1790000000000L);
        // The adapter is kept per process; each test's application gets its own.
        ReflectionHelpers.setStaticField(SyncDataService.class, "sSyncAdapter", null);
        app = RuntimeEnvironment.getApplication();
        account = TestSupport.signIn("anna@example.com", "secret1");
    }

    private List<Notification> notifications() {
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void updatedSubscriptionIsNotifiedAndOpensItsVideos() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("MyPrefsFile", 0);
        // This is the last sync time, kept in seconds like the value the sync writes and the test
        // checks below.
        prefs.edit().putLong(app.getString(R.string.pref_last_sync_time), 1700000000L).commit();
        // ApiServer's updates list leaves out projects with no video published after the given
        // time. One notification for two subscriptions therefore means only one project counts as
        // updated.
        new Project(2, 1, "", "", "", "", 3).saveToSubscriptions(app.getContentResolver());
        new Project(5, 2, "", "", "", "", 4).saveToSubscriptions(app.getContentResolver());

        FriendsTest.sync(Robolectric.setupService(SyncDataService.class), "com.elnelor", account);

        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Танцы на льду", Shadows.shadowOf(n).getContentTitle().toString());
        assertEquals("1 новых видео", Shadows.shadowOf(n).getContentText().toString());
        // The 1790000000000 ms clock from setUp, divided by 1000, is stored as 1790000000 seconds.
        assertEquals(1790000000L, prefs.getLong(app.getString(R.string.pref_last_sync_time), 0));

        // The notification's intent opens the project's videos, fetching the project first.
        Intent intent = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        MoviesActivity movies = Robolectric.buildActivity(MoviesActivity.class, intent).setup().get();
        ListView list = movies.findViewById(R.id.listView);
        // The project's videos arrive through background fetches, hence the wait for all three.
        TestSupport.waitFor(() -> list.getCount() == 3);
        assertEquals("Танцы на льду, выпуск 1", ((Movie) list.getItemAtPosition(0)).title);
    }

    @Test
    public void noSubscriptionsPostNothingButStoreTheTime() throws Exception {
        // Even with nothing subscribed, the sync still writes the time it ran.
        FriendsTest.sync(Robolectric.setupService(SyncDataService.class), "com.elnelor", account);
        assertEquals(0, notifications().size());
        assertEquals(1790000000L, app.getSharedPreferences("MyPrefsFile", 0)
                .getLong(app.getString(R.string.pref_last_sync_time), 0));
    }
}
