/*
 * Makes insert and delete builders whose URIs carry caller_is_syncadapter=true and whose yield
 * flag is set as asked.
 */
package com.elnelor.sync;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Builders of provider operations that a sync adapter applies.
 */
public class ContactOperations {

	public static ContentProviderOperation.Builder newInsertCpo(Uri uri, boolean yield) {
		return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(uri))
				.withYieldAllowed(yield);
	}

	public static ContentProviderOperation.Builder newDeleteCpo(Uri uri, boolean yield) {
		return ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(uri))
				.withYieldAllowed(yield);
	}

	private static Uri addCallerIsSyncAdapterParameter(Uri uri) {
		// With this parameter the contacts provider treats the change as coming from a sync
		// adapter, so it does not flag rows as dirty and removes deleted rows instead of marking
		// them.
		return uri.buildUpon().appendQueryParameter(
				ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}
}
