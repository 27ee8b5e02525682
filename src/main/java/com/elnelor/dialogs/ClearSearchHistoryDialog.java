/*
 * A settings entry whose confirmation dialog, when accepted, wipes the stored search suggestions
 * and then greys out its own "clear_search_history" entry on the hosting screen.
 */
package com.elnelor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.SearchRecentSuggestions;
import android.util.AttributeSet;

import com.elnelor.SuggestionProvider;

public class ClearSearchHistoryDialog extends DialogPreference {

	public ClearSearchHistoryDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ClearSearchHistoryDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any other button, or dismissing the dialog, leaves the suggestions untouched.
		if (which == Dialog.BUTTON_POSITIVE) {
			// The authority and mode must match those the suggestion provider registers with, or
			// the wrong store is cleared.
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(),
					SuggestionProvider.AUTHORITY, SuggestionProvider.MODE);
			
			suggestions.clearHistory();
			
			// The cast requires the host to be a PreferenceActivity; any other context throws
			// ClassCastException.
			PreferenceActivity prefs = (PreferenceActivity)getContext();
			
			// The key must match the one this entry is declared under; for an unknown key
			// findPreference returns null and the next line throws.
			Preference pref = prefs.getPreferenceManager().findPreference("clear_search_history");
			
			pref.setEnabled(false);
		}		
	}

}
