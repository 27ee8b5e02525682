/*
 * Shows one contact's profile: a header with the contact's name and a quick-contact badge,
 * followed by a list of attribute rows that holds the email address. onCreate reads the contact
 * from the URI the activity was started with and loads the photo when there is one. It then
 * queries the raw contact's entity rows for an email. Tapping the email row opens a chooser to
 * compose a message to it, while the menu and the header buttons return to MainActivity or start a
 * search.
 */
package com.elnelor;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContacts.Entity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elnelor.utils.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileActivity extends ListActivity {
    final static int PHOTO_ID_COLUMN_INDEX = 2;
    final static int CONTACT_ID_COLUMN_INDEX = 3;
    final static int NAME_COLUMN_INDEX = 1;
    final static int STATUS_COLUMN_INDEX = 5;
    final static int RAW_CONTACT_ID_COLUMN_INDEX = 6;
    final static int LOOKUP_KEY_COLUMN_INDEX = 4;
    /**
     * This order fixes the column index constants above (display_name is 1,
     * raw_contact_id is 6). Change both together.
     */
    private static final String[] PROFILE_PROJECTION = new String[] {
	    "_id", "display_name", "photo_id", "contact_id", "lookup", 
	    "status", "raw_contact_id"
	};
    private static final String TITLE_TEXT_KEY = "text1";
    private static final String SUMMARY_TEXT_KEY = "text2";
    /**
     * Each map is one list row; its two keys map to the two text views of the SimpleAdapter built
     * in onCreate.
     */
    private final ArrayList<HashMap<String,String>> mProfileAttributes = new ArrayList<HashMap<String,String>>();
    
    private String mStatus = "";
    private String mEmail = "";
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);
		String mDisplayName = "";
		long mPhotoId = 0;
		long mContactId = 0;
		String mLookupKey = "";
		long mRawContactId = 0;
		
	    // Without a data URI every value keeps its default, so the header shows an empty name and
	    // the email query runs for raw contact id 0.
	    if (getIntent().getData() != null) {
	        final ContentResolver resolver = getContentResolver();

	        Cursor mCursor = resolver.query(getIntent().getData(), PROFILE_PROJECTION, 
	        		null, null, null);

	        // Only the first matching row is read.
	        if (mCursor.moveToNext()) {
	        	mDisplayName = mCursor.getString(NAME_COLUMN_INDEX);
	        	mPhotoId = mCursor.getLong(PHOTO_ID_COLUMN_INDEX);
	        	mContactId = mCursor.getLong(CONTACT_ID_COLUMN_INDEX);
	        	mLookupKey = mCursor.getString(LOOKUP_KEY_COLUMN_INDEX);
	        	mStatus = mCursor.getString(STATUS_COLUMN_INDEX);
	        	mRawContactId = mCursor.getLong(RAW_CONTACT_ID_COLUMN_INDEX);
	        }
	        mCursor.close();
	    }

	    LayoutInflater inflater = getLayoutInflater();
	    View profileHeader = inflater.inflate(R.layout.profile_activity_header, null);
	    // The listener makes the header clickable, so taps on it do not reach itemClickListener.
	    profileHeader.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	    QuickContactBadge qcb = (QuickContactBadge)
	    		profileHeader.findViewById(R.id.profile_badge);
	    // The lookup URI lets the badge open the contact's quick actions.
	    qcb.assignContactUri(Contacts.getLookupUri(mContactId, mLookupKey));
	    
	    TextView tv = (TextView) profileHeader.findViewById(R.id.profile_name);
	    tv.setText(mDisplayName);
	    
	    ListView listView = getListView();
        listView.addHeaderView(profileHeader);
	    
	    // A photo id of 0 means no photo, and the badge keeps whatever image the layout gives it.
	    if (mPhotoId != 0) {
	    	ContactPhotoLoader mPhotoLoader = new ContactPhotoLoader(this, R.drawable.ic_contact_picture);
	    	mPhotoLoader.loadPhoto(qcb, mPhotoId);
	    }
	    
	    String[] emailProjection = {Data.DATA1};
	    Uri mRawContactUri =
				ContentUris.withAppendedId(RawContacts.CONTENT_URI, mRawContactId);

		// The entity rows of one raw contact hold its data rows. The selection keeps only email
		// rows, and DATA1 holds the address.
		Uri emailEntityUri = Uri.withAppendedPath(mRawContactUri,
		        Entity.CONTENT_DIRECTORY);
		
		Cursor c = this.getContentResolver().query(emailEntityUri, emailProjection, 
		         Data.MIMETYPE + "=?", new String[] {
		           CommonDataKinds.Email.CONTENT_ITEM_TYPE }, null);
		
		// With several emails the last one wins; with none, mEmail stays "".
		while(c.moveToNext()){
			mEmail = c.getString(0);
		}
		c.close();
		
		// The row is added even when the address is empty. itemClickListener matches this same
		// title string, so both must change together.
		addProfileAttribute("Адрес эл. почты", mEmail);
		
		SimpleAdapter adapter = new SimpleAdapter(this, mProfileAttributes,
                android.R.layout.simple_list_item_2,
                new String[] {TITLE_TEXT_KEY, SUMMARY_TEXT_KEY},
                new int[] {android.R.id.text1, android.R.id.text2});
        setListAdapter(adapter);
        
        getListView().setOnItemClickListener(itemClickListener);
	}

    /**
     * @param title Name of the profile attribute.
     * @param detail Contents of the profile attribute.
     */
    private void addProfileAttribute(String title, String detail) {

        // Build HashMap which contains the information about the profile details.
        HashMap<String, String> hm = new HashMap<String,String>();
        hm.put(TITLE_TEXT_KEY, title);
        hm.put(SUMMARY_TEXT_KEY, detail);
        mProfileAttributes.add(hm);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.short_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		switch (item.getItemId()) {
		case R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP clears the activities above an existing MainActivity, so returning home
			// does not stack another copy on top of this screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			retVal = true;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}
	
	protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(final AdapterView<?> parent, View v, int position, long id) {
            // getItemAtPosition goes through the list's adapter, which accounts for the header, so
            // position 1 maps to the first attribute map.
            final HashMap<String, String> hm  = (HashMap) parent.getItemAtPosition(position);
            if (hm.get(TITLE_TEXT_KEY).equals("Адрес эл. почты")) {
            	
            	String emailAddr = hm.get(SUMMARY_TEXT_KEY);
    			// The message/rfc822 type narrows the chooser to apps that send email, and
    			// EXTRA_EMAIL takes an array of recipients.
    			Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("message/rfc822");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddr });
            startActivity(Intent.createChooser(sendIntent,
                    "Послать сообщение"));
    		}
        }
    };
    
    /**
     * Same navigation as the home menu item, for a button in the layout.
     */
    public void onHomeClick(View v){
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent); 
	}
	
	/**
	 * Starts the activity's search request, as the search key would.
	 */
	public void onSearchClick(View v){
		onSearchRequested();
	}
	
	
}
