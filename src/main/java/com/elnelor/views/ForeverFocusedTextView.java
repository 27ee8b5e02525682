/*
 * A TextView whose isFocused always answers true, so behaviour that depends on focus runs without
 * the view holding real focus; the three constructors only pass through to TextView.
 */
package com.elnelor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that always reports focus, so a marquee keeps scrolling its text in list rows.
 */
public class ForeverFocusedTextView extends TextView {

	public ForeverFocusedTextView(Context context) {
		super(context);
	}

	public ForeverFocusedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ForeverFocusedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
