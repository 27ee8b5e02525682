/*
 * Lists the contacts synced under the app's account, one row per profile data row, sorted by
 * display name, with fast-scroll sections and contact photos. onCreate queries the contacts Data
 * table for the first account of the app's type and feeds the cursor to an inner
 * ResourceCursorAdapter. While a sync of that account is running, it also registers an observer
 * that requeries the cursor once. The adapter and the lifecycle methods share one
 * ContactPhotoLoader, which is paused during flings, resumed on resume and on other scroll states,
 * and stopped on destroy. Row clicks open ProfileActivity, and the context menu can also call or
 * text the contact.
 */
package com.elnelor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elnelor.utils.ContactPhotoLoader;

public class FriendsActivity extends ListActivity {
    
    private static final String TAG = "FriendsActivity";
    
    /**
     * The query runs on Data rows, so _ID at index 0 is the data row id and the contact id is at
     * index 3. The constants below and the literal index in viewContact depend on this order.
     */
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
        Contacts._ID,
        Contacts.DISPLAY_NAME,
        Contacts.PHOTO_ID,
        Data.CONTACT_ID,
        Contacts.LOOKUP_KEY,
        Data.DATA1,
    };

    /**
     * Used to build lookup URIs and to query phone numbers.
     */
    static final int SUMMARY_CONTACT_ID_COLUMN_INDEX = 3;
    static final int SUMMARY_LOOKUP_KEY = 4;
    static final int SUMMARY_NAME_COLUMN_INDEX = 1;
    static final int SUMMARY_PHOTO_ID_COLUMN_INDEX = 2;
    static final int SUMMARY_USER_ID_INDEX = 5;
    
    /**
     * Created in onCreate and shared by adapter binds, scroll callbacks and the lifecycle methods.
     */
    private ContactPhotoLoader mPhotoLoader;
    /**
     * Set only while a sync was active at creation; the observer clears it itself after its single
     * requery, so onDestroy unregisters only if it is still set.
     */
    private FriendlistObserver mObserver;
    /**
     * Managed by the activity; the observer requeries this same cursor.
     */
    private Cursor mCursor;

    /**
     * Binds cursor rows to cached views, exposes alphabet sections for fast scrolling, and
     * throttles photo loading by scroll state.
     */
    private final class ContactListItemAdapter
            extends ResourceCursorAdapter
            implements SectionIndexer, AbsListView.OnScrollListener
    {
        
        private AlphabetIndexer mIndexer;

        public ContactListItemAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
            // The indexer finds where each section starts by searching the name column, so it
            // relies on the query's ascending display-name order; each section is one character of
            // the fast_scroll_alphabet string.
            mIndexer =
                new AlphabetIndexer(c, SUMMARY_NAME_COLUMN_INDEX,
                        getString(R.string.fast_scroll_alphabet));
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // newView always sets this cache as the tag before a view is bound.
            final ContactListItemCache cache =
                    (ContactListItemCache) view.getTag();
            
            TextView nameView = cache.nameView;
            QuickContactBadge photoView = cache.photoView;

            cursor.copyStringToBuffer(SUMMARY_NAME_COLUMN_INDEX,
                    cache.nameBuffer);
            // The buffer is reused across binds, so only sizeCopied chars belong to this row;
            // binding a 3-char name after an 8-char one copies 3 chars and shows only those, not
            // leftovers of the longer name.
            int size = cache.nameBuffer.sizeCopied;
            nameView.setText(cache.nameBuffer.data, 0, size);
            
            long contactId = cursor.getLong(SUMMARY_CONTACT_ID_COLUMN_INDEX);
            String lookupKey = cursor.getString(SUMMARY_LOOKUP_KEY);
            // The badge opens the quick-contact panel for the URI built from the contact id and
            // lookup key.
            photoView.assignContactUri(Contacts.getLookupUri(contactId,
                    lookupKey));
            long photoId = cursor.getLong(SUMMARY_PHOTO_ID_COLUMN_INDEX);
            
            Log.d(TAG, "Loading Photo with ID=" + photoId + " for "
                    + cursor.getString(SUMMARY_NAME_COLUMN_INDEX));
            // A null PHOTO_ID reads as 0, so contacts without a photo queue no load.
            if (photoId != 0) {
                mPhotoLoader.loadPhoto(photoView, photoId);
            }
            
        }
        
        /**
         * The three SectionIndexer methods delegate to the AlphabetIndexer for the fast-scroll
         * overlay.
         */
        @Override
        public int getPositionForSection(int sectionIndex) {
            return mIndexer.getPositionForSection(sectionIndex);
        }

        @Override
        public int getSectionForPosition(int position) {
            return mIndexer.getSectionForPosition(position);
        }

        @Override
        public Object[] getSections() {
            return mIndexer.getSections();
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The superclass inflates the layout given to the constructor.
            final View view = super.newView(context, cursor, parent);
            
            final ContactListItemCache cache = new ContactListItemCache();
            cache.nameView = (TextView) view.findViewById(R.id.contact_name);
            cache.photoView = (QuickContactBadge) view.findViewById(R.id.badge);
            view.setTag(cache);
            
            return view;
        }
        
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            //nop
        }
        
        /**
         * Photos load only while the list is idle or dragged by touch; a fling pauses the loader
         * until the scroll state changes again.
         */
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                mPhotoLoader.pause();
            } else {
                mPhotoLoader.resume();
            }
        }
        
    }
    
    static final class ContactListItemCache {
        public TextView nameView;
        public QuickContactBadge photoView;
        /**
         * Starts at 128 chars and lives as long as the view, so one buffer serves every bind of
         * that row.
         */
        public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends_activity);

        mPhotoLoader = new ContactPhotoLoader(this,
                R.drawable.ic_contact_picture);
        
        final AccountManager accMgr = AccountManager.get(this);
        // Takes the first account of the app's type; its name and type scope the query and the
        // sync check.
        Account[] accounts =
            accMgr.getAccountsByType(Constants.ACCOUNT_TYPE);
        final Account account = accounts[0];
        // Selects Data rows whose raw contact belongs to this account and whose MIME type is
        // PROFILE_TYPE, so each list row is one profile row, ordered by display name with the
        // locale's collation.
        mCursor =
            getContentResolver().query(
                    Data.CONTENT_URI,
                    CONTACTS_SUMMARY_PROJECTION,
                    (RawContacts.ACCOUNT_NAME + "=? AND " +
                            RawContacts.ACCOUNT_TYPE + "=? AND " +
                            Data.MIMETYPE + "=?"),
                    new String[] {
                        account.name,
                        account.type,
                        Constants.PROFILE_TYPE
                    },
                    Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        // The activity deactivates and requeries the cursor along with its lifecycle, and closes
        // it on destroy.
        startManagingCursor(mCursor);
        final ContactListItemAdapter adapter =
            new ContactListItemAdapter(this, R.layout.friends_list_item,
                    mCursor);
        final ListView listView = getListView();
        
        // The observer is needed only while a sync of this account on the contacts authority is in
        // progress at creation.
        if (ContentResolver.isSyncActive(account, ContactsContract.AUTHORITY)) {
            // Raw contacts of this account; notifyForDescendants is true below, so changes under
            // this URI also notify.
            final Uri rawContactUri = RawContacts.CONTENT_URI
                    .buildUpon()
                    .appendQueryParameter(RawContacts.ACCOUNT_NAME,
                            account.name)
                    .appendQueryParameter(RawContacts.ACCOUNT_TYPE,
                            Constants.ACCOUNT_TYPE)
                    .build();

            // Requery once the running sync changes this account's raw contacts.
            mObserver = new FriendlistObserver(new Handler());
            getContentResolver().registerContentObserver(rawContactUri, true, mObserver);
        }

        setListAdapter(adapter);
        // The adapter doubles as the scroll listener that pauses photo loading during flings.
        listView.setOnScrollListener(adapter);
        listView.setOnItemClickListener(itemClickListener);
        
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the photo loader; an observer that is still registered, because no change arrived,
        // is unregistered here.
        mPhotoLoader.stop();
        if (mObserver != null) {
            getContentResolver().unregisterContentObserver(mObserver);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Restarts photo loading, which a fling may have paused.
        mPhotoLoader.resume();
    }
    
    /**
     * Handler for clicks on the "Home" button.
     */
    public void onHomeClick(View v) {
        // CLEAR_TOP clears the activities above MainActivity in the task when it is already there,
        // instead of stacking a new one on top.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    /**
     * Handler for clicks on the "Search" button.
     */
    public void onSearchClick(View v) {
        // Opens the activity's search UI, as the search key would.
        onSearchRequested();
    }
    
    protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            // A CursorAdapter's item is its cursor moved to the clicked position.
            final Cursor c = (Cursor) getListAdapter().getItem(position);
            viewContact(c);
        }
    };
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info;
        info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Cursor c = (Cursor) getListAdapter().getItem(info.position);
        if (c != null) {
            getMenuInflater().inflate(R.menu.contact_context_menu, menu);
            menu.setHeaderTitle(c.getString(SUMMARY_NAME_COLUMN_INDEX));
            
            // Asks the contact's lookup URI for HAS_PHONE_NUMBER to decide whether the call and
            // SMS items show.
            Cursor cur = getContentResolver().query(
                    Contacts.getLookupUri(c.getLong(SUMMARY_CONTACT_ID_COLUMN_INDEX),
                            c.getString(SUMMARY_LOOKUP_KEY)), new String[] {
                        Contacts.HAS_PHONE_NUMBER
                    }, null, null, null);
            
            boolean hasPhone = false;
            // Each row overwrites hasPhone, so the last row read decides; with no rows it stays
            // false and both items are hidden.
            while (cur.moveToNext()) {
                if (cur.getInt(0) > 0) {
                    hasPhone = true;
                } else {
                    hasPhone = false;
                }
            }
            cur.close();
            
            menu.findItem(R.id.menu_call_contact)
                    .setVisible(hasPhone);
            menu.findItem(R.id.menu_sms_contact)
                    .setVisible(hasPhone);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;

        try {
            // The cast fails when the menu was not built for an adapter view; the item is then
            // reported as not handled.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return false;
        }

        boolean retValue = true;
        Cursor c = (Cursor) getListAdapter().getItem(info.position);
        // Any item other than view, call or SMS goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_view_contact: {
                viewContact(c);
                break;
            }
            
            case R.id.menu_call_contact: {
                callOrSmsContact(c, false /* call */);
                break;
            }
            
            case R.id.menu_sms_contact: {
                callOrSmsContact(c, true /* sms */);
                break;
            }
            
            default: {
                retValue = super.onContextItemSelected(item);
                break;
            }
        }
        
        return retValue;
    }
    
    private void viewContact(Cursor c) {
        Intent i = new Intent(this, ProfileActivity.class);
        // Data URI of the row's data id; the same id, read as an int, goes in the id extra.
        i.setData(ContentUris.withAppendedId(Data.CONTENT_URI,
                c.getLong(0)));
        i.putExtra("id", c.getInt(0));
        startActivity(i);
    }
    
    private void callOrSmsContact(Cursor c, boolean sendSms) {
        String phoneNumber = null;
        
        if (c != null) {
            long contactId;
            contactId = c.getLong(SUMMARY_CONTACT_ID_COLUMN_INDEX);
            // Returns a cursor already on its first row, or null when the contact has no phone
            // numbers.
            Cursor phones = queryPhoneNumbers(contactId);
            
            if (phones == null || phones.getCount() == 0) {
                ;//Do nothing. Ideally we shouldn't be here.
            } else if (phones.getCount() == 1) {
                final int column = phones.getColumnIndex(Data.DATA1);
                phoneNumber = phones.getString(column);
            } else {
                // Resets to before the first row so the loop also checks row 0; the first number
                // flagged IS_SUPER_PRIMARY wins, so with two numbers where only the second is
                // flagged, the second is used.
                phones.moveToPosition(-1);
                while (phones.moveToNext()) {
                    final int index = phones.getColumnIndex(
                            Data.IS_SUPER_PRIMARY);
                    if (phones.getInt(index) != 0) {
                        final int column = phones.getColumnIndex(Data.DATA1);
                        phoneNumber = phones.getString(column);
                        break;
                    }
                }
            }
            if (phones != null) {
                phones.close();
            }
            
            // No number found or none marked as default
            if (phoneNumber == null) {
                return;
            }
            
            if (sendSms) {
                initiateSms(this, phoneNumber);
            } else {
                initiateCall(this, phoneNumber);
            }
        }
    }
    
    private Cursor queryPhoneNumbers(long contactId) {
        // Builds the contact's data directory URI, so contact 42 gives
        // Contacts.CONTENT_URI/42/data and the rows of all its raw contacts are covered.
        final Uri uri = Uri.withAppendedPath(
                ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
                Contacts.Data.CONTENT_DIRECTORY);
        
        final Cursor c = getContentResolver().query(uri, new String[] {
                Data._ID,
                Phone.NUMBER,
                Data.IS_SUPER_PRIMARY,
                RawContacts.ACCOUNT_TYPE,
                Data.DATA2,
                Data.DATA3
        }, Data.MIMETYPE + "=?", new String[] {
                Phone.CONTENT_ITEM_TYPE
        }, null);
        
        // An empty result is closed here and reported as null, so callers close only non-null
        // cursors.
        if (c != null) {
            if (c.moveToFirst()) {
                return c;
            }
            c.close();
        }
        return null;
    }
    
    private static void initiateCall(Context context,
            CharSequence phoneNumber) {
        // ACTION_CALL dials directly, without the dialer's confirmation screen; the app needs the
        // CALL_PHONE permission for it.
        final Intent intent =
            new Intent(Intent.ACTION_CALL, Uri.fromParts(
                    "tel",
                    phoneNumber.toString(),
                    null)
            );
        context.startActivity(intent);
    }
    
    private static void initiateSms(Context context,
            CharSequence phoneNumber) {
        // SENDTO with an sms: URI opens a messaging app addressed to the number.
        final Intent intent =
            new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "sms",
                    phoneNumber.toString(),
                    null)
            );
        context.startActivity(intent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.short_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            // Same navigation as onHomeClick.
            case R.id.home: {
                final Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                retValue = true;
                break;
            }
            
            default: {
                retValue = super.onOptionsItemSelected(item);
                break;
            }
        }
        return retValue;
    }
    
    /**
     * Observer for the "friends" cursor.
     */
    private class FriendlistObserver extends ContentObserver {
        
        public FriendlistObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Self-change notifications are not requested.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Requeries the list's cursor, then unregisters itself and clears mObserver, so only
            // the first change after registration triggers a requery.
            mCursor.requery();
            getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
        
    }
    
}
