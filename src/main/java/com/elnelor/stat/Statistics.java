/*
 * Reports video playback two ways: an internal HTTP statistics request, and Google Analytics
 * events for start, pause and stop. The internal request carries a session id kept in the
 * activity's private preferences. When none is stored ("-"), one is fetched and saved. Otherwise
 * the stored id is sent for refresh, and a changed value is saved. The three Google methods differ
 * only in the event action, and each dispatches at once.
 */
package com.elnelor.stat;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.elnelor.Constants;
import com.elnelor.InfoProvider;
import com.elnelor.Movie;
import com.elnelor.VideomoreApp;
import com.elnelor.utils.ServiceUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class Statistics {

	public static void sendInternalStat(final Activity context, final Movie mMovie,
			final InfoProvider mInfo, final int initialPosition) {
		// The SID lookup and the stat request are network calls, so they run on a new thread; the
		// caller gets nothing back.
		new Thread(new Runnable(){
			@Override
			public void run() {
				String getUrl = Constants.STATISTICS_URL + "?t=" + mMovie.id + "&";
				SharedPreferences prefs = context.getPreferences(Activity.MODE_PRIVATE);
				String sid = prefs.getString(Constants.SID_KEY, "-");
				// If this first fetch throws, nothing is stored and no "s" parameter is added, so
				// the next call tries again.
				if ("-".equals(sid)) {
					try {
						sid = mInfo.getSIDForVideo("http://media-tracks.example/video/tracks/" + mMovie.id + ".xml");
						SharedPreferences.Editor ed = prefs.edit();
						ed.putString(Constants.SID_KEY, sid);
						ed.commit();
						getUrl += "s=" + sid + "&";
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// The old value is kept so the preference is rewritten only when the server
					// returns a different id.
					String oldSid = sid;
					try {
						sid = mInfo.getSIDForVideo("http://media-tracks.example/video/tracks/" + mMovie.id + ".xml?sid=" + sid);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// If the refresh threw, sid still equals oldSid, so nothing is written and the
					// stored id is sent.
					if (!oldSid.equals(sid)) {
						SharedPreferences.Editor ed = prefs.edit();
						ed.putString(Constants.SID_KEY, sid);
						ed.commit();
					}
					getUrl += "s=" + sid + "&";
				}
				// start position in whole minutes
				getUrl += "m=" + ((initialPosition / 1000) / 60) + "&r=android&ssid=" + ServiceUtils.generateSID(context);
				// initialPosition is in milliseconds; for example 150000 gives 150 s, and integer
				// division makes m=2.
				mInfo.statRequest(getUrl);
			}
		}).start();
	}

	public static void sendGoogleOnStartStat(Activity context, Movie mMovie) {
		// This assumes the activity's Application is VideomoreApp.
		GoogleAnalyticsTracker tracker = ((VideomoreApp) context.getApplication()).getAnalyticsTracker();
		tracker.trackEvent("video", "start", mMovie.title, 1);
		tracker.dispatch();
	}

	public static void sendGoogleOnPauseStat(Activity context, Movie mMovie) {
		GoogleAnalyticsTracker tracker = ((VideomoreApp) context.getApplication()).getAnalyticsTracker();
		tracker.trackEvent("video", "pause", mMovie.title, 1);
		tracker.dispatch();
	}

	public static void sendGoogleOnStopStat(Activity context, Movie mMovie) {
		GoogleAnalyticsTracker tracker = ((VideomoreApp) context.getApplication()).getAnalyticsTracker();
		tracker.trackEvent("video", "stop", mMovie.title, 1);
		tracker.dispatch();
	}

}
