/*
 * Brings the contacts stored under one account in line with a friend list from the server. It
 * first reads the account's raw contacts into a map from source id to row id. For each friend it
 * then either deletes the old data rows of a known contact or inserts a new raw contact, and adds
 * fresh data rows. Raw contacts left in the map belong to friends no longer listed and are
 * deleted. All changes go through a BatchOperation flushed in groups.
 */
package com.elnelor.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.elnelor.Constants;
import com.elnelor.R;
import com.elnelor.User;
import com.elnelor.sync.SyncAdapterColumns.SampleSyncAdapterColumns;

import java.util.HashMap;
import java.util.List;

/**
 * Keeps the account's raw contacts equal to the friends the server lists: one raw contact per
 * friend (its source id is the user id) with name, e-mail, phone, photo and a profile row.
 */
public class ContactManager {

	/**
	 * Synchronized on the class so two syncs can't read and rewrite the same contacts at once.
	 */
	public static synchronized void syncContacts(Context context, String accountName, List<User> users) {
		final ContentResolver resolver = context.getContentResolver();
		final BatchOperation batchOperation = new BatchOperation(context, resolver,
				ContactsContract.AUTHORITY);
		final HashMap<String, Long> existing = new HashMap<String, Long>();
		Cursor c = resolver.query(RawContacts.CONTENT_URI,
				new String[] {RawContacts._ID, RawContacts.SOURCE_ID},
				RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
				new String[] {accountName, Constants.ACCOUNT_TYPE}, null);
		while (c.moveToNext()) {
			// Column 1 is the source id (the user id as text) and column 0 the raw contact id, per
			// the projection above.
			existing.put(c.getString(1), c.getLong(0));
		}
		c.close();

		for (User user : users) {
			// remove both finds the friend and marks it as still listed, so whatever remains in
			// the map afterwards is stale.
			final Long rawContactId = existing.remove(Integer.toString(user.getUserId()));
			if (rawContactId != null) {
				// A known friend gets its data rows written anew.
				batchOperation.add(ContactOperations.newDeleteCpo(Data.CONTENT_URI, true)
						.withSelection(Data.RAW_CONTACT_ID + "=?",
								new String[] {Long.toString(rawContactId)}).build());
			} else {
				batchOperation.add(ContactOperations.newInsertCpo(RawContacts.CONTENT_URI, true)
						.withValue(RawContacts.ACCOUNT_NAME, accountName)
						.withValue(RawContacts.ACCOUNT_TYPE, Constants.ACCOUNT_TYPE)
						.withValue(RawContacts.SOURCE_ID, Integer.toString(user.getUserId())).build());
			}
			addData(context, batchOperation, rawContactId, user);
			// Checked only after a whole friend's operations are queued, because new data rows
			// refer back to their raw contact's index in the same batch; with up to six operations
			// per friend, a batch can reach 55.
			if (batchOperation.size() >= 50) {
				batchOperation.execute();
			}
		}

		// Friends the server no longer lists are removed.
		for (long rawContactId : existing.values()) {
			batchOperation.add(ContactOperations.newDeleteCpo(
					ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), true).build());
		}
		batchOperation.execute();
	}

	private static void addData(Context context, BatchOperation batch, Long rawContactId, User user) {
		// The raw contact's insert or delete was queued just before, so it sits at the last index;
		// e.g. with 12 operations queued before it, the insert is at 12 and the data rows refer to
		// result 12. For a known contact this index is not used.
		final int rawContactInsertIndex = batch.size() - 1;
		ContentValues values = row(StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, user.getUserName());
		values.put(StructuredName.GIVEN_NAME, user.getFirstName());
		values.put(StructuredName.FAMILY_NAME, user.getLastName());
		addRow(batch, rawContactId, rawContactInsertIndex, values);
		if (user.getEmail() != null) {
			values = row(Email.CONTENT_ITEM_TYPE);
			values.put(Email.DATA, user.getEmail());
			values.put(Email.TYPE, Email.TYPE_OTHER);
			addRow(batch, rawContactId, rawContactInsertIndex, values);
		}
		if (user.getCellPhone() != null) {
			values = row(Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, user.getCellPhone());
			values.put(Phone.TYPE, Phone.TYPE_MOBILE);
			addRow(batch, rawContactId, rawContactInsertIndex, values);
		}
		final byte[] avatar = user.getAvatarBytes();
		if (avatar != null) {
			values = row(Photo.CONTENT_ITEM_TYPE);
			values.put(Photo.PHOTO, avatar);
			addRow(batch, rawContactId, rawContactInsertIndex, values);
		}
		// Every friend gets a profile row of Constants.PROFILE_TYPE carrying the user id and two
		// label strings, even when the optional fields are absent.
		values = row(Constants.PROFILE_TYPE);
		values.put(SampleSyncAdapterColumns.DATA_PID, user.getUserId());
		values.put(SampleSyncAdapterColumns.DATA_SUMMARY, context.getString(R.string.profile_label));
		values.put(SampleSyncAdapterColumns.DATA_DETAIL, context.getString(R.string.view_profile));
		addRow(batch, rawContactId, rawContactInsertIndex, values);
	}

	private static ContentValues row(String mimeType) {
		ContentValues values = new ContentValues();
		// The mime type decides which kind of data row the contacts provider stores.
		values.put(Data.MIMETYPE, mimeType);
		return values;
	}

	/** A new raw contact is referred to by the index of its insert in the batch. */
	private static void addRow(BatchOperation batch, Long rawContactId, int rawContactInsertIndex,
			ContentValues values) {
		ContentProviderOperation.Builder builder = ContactOperations.newInsertCpo(Data.CONTENT_URI, true)
				.withValues(values);
		// A known contact's data rows name its row id directly.
		if (rawContactId != null) {
			builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
		} else {
			builder.withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex);
		}
		batch.add(builder.build());
	}
}
