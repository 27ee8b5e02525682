/*
 * A settings entry whose confirmation dialog, when accepted, deletes every row behind the
 * recent-movies content URI and then greys out its own "clear_history" entry on the hosting
 * screen.
 */
package com.elnelor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;

import com.elnelor.db.Videomore;

public class ClearHistoryDialog extends DialogPreference {

	public ClearHistoryDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ClearHistoryDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any other button, or dismissing the dialog, leaves the history untouched.
		if (which == Dialog.BUTTON_POSITIVE) {
			getContext().getContentResolver().delete(Videomore.MovieColumns.CONTENT_RECENT_URI, null, null);
			
			// The cast requires the host to be a PreferenceActivity; any other context throws
			// ClassCastException.
			PreferenceActivity prefs = (PreferenceActivity)getContext();
			
			Preference pref = prefs.getPreferenceManager().findPreference("clear_history");
			
			pref.setEnabled(false);
		}		
	}

}
