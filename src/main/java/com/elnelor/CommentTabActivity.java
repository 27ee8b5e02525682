/*
 * Shows the comments tab by inflating its layout; it holds no other behavior.
 */
package com.elnelor;

import android.app.Activity;
import android.os.Bundle;

public class CommentTabActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_tab_act);
	}
}
