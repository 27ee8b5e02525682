/*
 * Stand-in for the old Google Analytics SDK for Android, which no package registry serves.
 * It keeps the page views and events it is given in memory until dispatch, and sends nothing
 * anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> pending = new ArrayList<String>();
	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * The context goes unused, so nothing persists on the device; the SDK kept unsent hits in a
	 * local database.
	 */
	public synchronized void start(String accountId, Context context) {
		this.accountId = accountId;
	}

	public synchronized void trackPageView(String page) {
		pending.add(page);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		pending.add(category + "/" + action + "/" + label + "/" + value);
	}

	/** Drops what was tracked, as if it was sent; false when the tracker is not started. */
	public synchronized boolean dispatch() {
		if (accountId == null) return false;
		pending.clear();
		return true;
	}

	public synchronized void stop() {
		accountId = null;
	}
}
