/*
 * Queues ContentProviderOperations for one authority and applies them with applyBatch on execute.
 * Callers watch size to flush large runs, and back-references in queued operations count from the
 * start of the current batch.
 */
package com.elnelor.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

/**
 * Collects provider operations and applies them to one authority in a single batch.
 */
public class BatchOperation {
	private static final String TAG = "BatchOperation";

	private final ContentResolver mResolver;
	private final String mAuthority;
	private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();

	public BatchOperation(Context context, ContentResolver resolver, String authority) {
		mResolver = resolver;
		mAuthority = authority;
	}

	public int size() {
		return mOperations.size();
	}

	public void add(ContentProviderOperation cpo) {
		mOperations.add(cpo);
	}

	/** Applies and clears the queued operations; a failed batch is logged and dropped. */
	public void execute() {
		if (mOperations.isEmpty()) {
			return;
		}
		try {
			mResolver.applyBatch(mAuthority, mOperations);
		} catch (OperationApplicationException e) {
			Log.e(TAG, "storing data failed", e);
		} catch (RemoteException e) {
			Log.e(TAG, "storing data failed", e);
		}
		// Cleared whether or not the batch succeeded, so the next add starts a new batch whose
		// indexes begin at 0.
		mOperations.clear();
	}
}
