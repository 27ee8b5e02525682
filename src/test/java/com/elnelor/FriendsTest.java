/*
 * Robolectric tests for friends synced into the contacts provider: listing, the profile screen,
 * call and SMS menu items, and updates on a later sync. setUp installs ContactsProvider under the
 * contacts authority and sets SyncContactsService's static adapter to null, so each test builds
 * one for its own application. Syncs run either through the service's binder with sync or directly
 * through ContactManager.syncContacts.
 */
package com.elnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.elnelor.stubs.ContactsProvider;
import com.elnelor.sync.ContactManager;
import com.elnelor.sync.SyncContactsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // The adapter is kept per process; each test's application gets its own.
        org.robolectric.util.ReflectionHelpers.setStaticField(SyncContactsService.class, "sSyncAdapter", null);
    }

    /** Runs a sync adapter through its binder as the sync manager does. */
    static void sync(android.app.Service service, String authority, Account account) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Binding the service gives the adapter's binder, wrapped in the ISyncAdapter interface
        // the system calls.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent()));
        // The call is made as the system uid, the caller startSync is meant to come from.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            adapter.startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    // Counting down here is the only signal that the background sync has ended.
                    done.countDown();
                }
            }, authority, account, new Bundle());
            // Fails the test if the sync does not finish within 20 seconds.
            assertTrue(done.await(20, TimeUnit.SECONDS));
        } finally {
            // Reset in finally so that later code never runs as the system uid, even when the wait
            // fails.
            ShadowBinder.reset();
        }
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Column 1 of each list row holds the contact's display name.
            names.add(((Cursor) list.getItemAtPosition(i)).getString(1));
        }
        return names;
    }

    @Test
    public void syncedFriendsAreListedAndOpenTheirProfile() throws Exception {
        Account account = TestSupport.signIn("anna@example.com", "secret1");
        sync(Robolectric.setupService(SyncContactsService.class), ContactsContract.AUTHORITY, account);

        FriendsActivity friends = Robolectric.setupActivity(FriendsActivity.class);
        ListView list = friends.getListView();
        // Three friends, listed in alphabetical order.
        assertEquals(Arrays.asList("Борис Смирнов", "Вера Иванова", "Глеб Орлов"), names(list));
        // The avatar from the server is stored as the contact's photo.
        assertTrue(((Cursor) list.getItemAtPosition(0)).getLong(2) != 0);

        // Row 1 is Вера Иванова, and the click starts her profile screen.
        list.performItemClick(null, 1, 0);
        Intent open = Shadows.shadowOf(friends).getNextStartedActivity();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
        assertEquals("Вера Иванова", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        // The profile list's row 1 holds her e-mail address under the key text2.
        assertEquals("vera@example.com", ((java.util.Map<?, ?>) profile.getListView().getItemAtPosition(1)).get("text2"));
        profile.getListView().performItemClick(null, 1, 0);
        // The e-mail row starts a chooser whose inner intent has the message/rfc822 type.
        Intent mail = Shadows.shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
    }

    @Test
    public void callAndSmsAreOfferedOnlyForAFriendWithAPhone() throws Exception {
        Account account = TestSupport.signIn("anna@example.com", "secret1");
        // Only the first user has a phone number; the second has null.
        ContactManager.syncContacts(RuntimeEnvironment.getApplication(), account.name, Arrays.asList(
                new User("Борис Смирнов", "Борис", "Смирнов", "+79990000002", null, false, 2, "avatar_bg_small"),
                new User("Вера Иванова", "Вера", "Иванова", null, null, false, 3, "avatar_bg_small")));
        FriendsActivity friends = Robolectric.setupActivity(FriendsActivity.class);
        for (int position = 0; position < 2; position++) {
            ContextMenuBuilder menu = new ContextMenuBuilder(friends);
            friends.onCreateContextMenu(menu, friends.getListView(),
                    new AdapterView.AdapterContextMenuInfo(null, position, 0));
            // Call and SMS are visible for row 0 only, the friend with a phone number.
            assertEquals(position == 0, menu.findItem(R.id.menu_call_contact).isVisible());
            assertEquals(position == 0, menu.findItem(R.id.menu_sms_contact).isVisible());
        }
    }

    @Test
    public void nextSyncUpdatesChangedFriendsAndRemovesGoneOnes() throws Exception {
        Account account = TestSupport.signIn("anna@example.com", "secret1");
        ContactManager.syncContacts(RuntimeEnvironment.getApplication(), account.name, Arrays.asList(
                new User("Борис Смирнов", "Борис", "Смирнов", null, null, false, 2, "avatar_bg_small"),
                new User("Вера Иванова", "Вера", "Иванова", null, null, false, 3, "avatar_bg_small")));
        // The second sync renames one friend and leaves the other out.
        ContactManager.syncContacts(RuntimeEnvironment.getApplication(), account.name, Arrays.asList(
                new User("Борис Петров", "Борис", "Петров", null, null, false, 2, "avatar_bg_small")));
        FriendsActivity friends = Robolectric.setupActivity(FriendsActivity.class);
        assertEquals(Arrays.asList("Борис Петров"), names(friends.getListView()));
        Cursor raw = friends.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                null, null, null, null);
        // One raw contact is left, so the missing friend was deleted and the renamed one was
        // updated instead of added.
        assertEquals(1, raw.getCount());
    }
}
