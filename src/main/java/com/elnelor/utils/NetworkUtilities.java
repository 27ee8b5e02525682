/*
 * Makes the HTTP calls the sync code needs: fetching an avatar's bytes, logging in and listing the
 * user's friends, and listing new videos for a set of projects. Friend and update lists are parsed
 * from JSON arrays, and items that valueOf turns into null are skipped. fetch turns status codes
 * into exceptions, so callers get either a body or an error.
 */
package com.elnelor.utils;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.elnelor.Constants;
import com.elnelor.User;
import com.elnelor.VideomoreApp;
import com.elnelor.api.LinkManager;
import com.elnelor.sync.ProjectUpdate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Запросы синхронизации: друзья пользователя, их аватары и новые видео проектов.
 */
public class NetworkUtilities {

	/** The picture's bytes, or null when it can't be fetched. */
	public static byte[] fetchAvatar(String avatarUrl) {
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(avatarUrl));
			// The body is read before the status is checked; any reply other than 200, such as
			// 404, gives null.
			byte[] body = EntityUtils.toByteArray(response.getEntity());
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? body : null;
		} catch (IOException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Friends of the signed-in user; the auth token is the password the session is opened with.
	 */
	public static List<User> fetchFriendUpdates(Context context, Account account, String authtoken,
			Date lastUpdated) throws JSONException, ParseException, IOException, AuthenticationException {
		AuthorizedHttpClient client = ((VideomoreApp) context.getApplicationContext()).getVideomoreHttpClient();
		// authorize opens the session on the shared client, whose user id then builds the friends
		// link; a false result becomes AuthenticationException.
		if (!client.authorize(context, account.name, authtoken)) {
			throw new AuthenticationException();
		}
		JSONArray friends = new JSONArray(fetch(client,
				LinkManager.generateFetchFriendsLink(context, client.getUserId())));
		List<User> users = new ArrayList<User>();
		for (int i = 0; i < friends.length(); i++) {
			User user = User.valueOf(friends.getJSONObject(i));
			if (user != null) users.add(user);
		}
		return users;
	}

	/** New videos of the given projects published after lastSyncTime (in seconds). */
	public static List<ProjectUpdate> fetchProjectUpdates(Account account, String authtoken,
			ArrayList<Integer> projects, long lastSyncTime)
			throws JSONException, ParseException, IOException, AuthenticationException {
		// A fresh client without the signed-in session; e.g. projects 3 and 7 with lastSyncTime
		// 1200 request ...?projects=3,7&since=1200.
		JSONArray updates = new JSONArray(fetch(new DefaultHttpClient(), Constants.FETCH_UPDATES_URI
				+ "?projects=" + TextUtils.join(",", projects) + "&since=" + lastSyncTime));
		List<ProjectUpdate> result = new ArrayList<ProjectUpdate>();
		for (int i = 0; i < updates.length(); i++) {
			ProjectUpdate update = ProjectUpdate.valueOf(updates.getJSONObject(i));
			if (update != null) result.add(update);
		}
		return result;
	}

	private static String fetch(HttpClient client, String url) throws IOException, AuthenticationException {
		HttpResponse response = client.execute(new HttpGet(url));
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		int status = response.getStatusLine().getStatusCode();
		// 401 becomes AuthenticationException so the caller can tell a rejected login from other
		// failures, such as a 500 that becomes IOException "Server error 500".
		if (status == HttpStatus.SC_UNAUTHORIZED) {
			throw new AuthenticationException();
		}
		if (status != HttpStatus.SC_OK) {
			throw new IOException("Server error " + status);
		}
		return body;
	}
}
