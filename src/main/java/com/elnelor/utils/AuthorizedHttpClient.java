package com.elnelor.utils;

import android.content.Context;
import android.util.Log;

import com.elnelor.JSONParser;
import com.elnelor.api.LinkManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class AuthorizedHttpClient.
 */
public class AuthorizedHttpClient extends DefaultHttpClient {

	/** The Constant TAG. */
	public static final String TAG = "AuthorizedHttpClient";
	/**
	 * Name of the cookie whose value marks an authorized session.
	 */
	private static final String SESSION_COOKIE_NAME = "_videomore_session";
	/**
	 * Once set, authorize returns true without contacting the server.
	 */
	private String sessionCookie = null;
	private int userId = -1;

	/**
	 * Instantiates a new authorized http client.
	 * 
	 * @param connMgr
	 *            the connection manager
	 * @param params
	 *            the params
	 */
	private AuthorizedHttpClient(ThreadSafeClientConnManager connMgr,
			HttpParams params) {
		super(connMgr, params);
	}

	/**
	 * New authorized client.
	 * 
	 * @return the authorized http client
	 */
	public static AuthorizedHttpClient newAuthorizedClient() {

		HttpParams params = new BasicHttpParams();

		// Create and initialize scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Plain HTTP and TLS are registered on their default ports. These are the only schemes
		// this client can open.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
				params, schemeRegistry);
		
		return new AuthorizedHttpClient(cm, params);
	}

	/**
	 * Authorize.
	 * 
	 * @param login
	 *            the login
	 * @param password
	 *            the password
	 * @return true, if successful
	 */
	public boolean authorize(Context context, String login, String password) {
		
		// A held session short-circuits the call, even if a different login or password is given.
		if (sessionCookie != null) {
			return true;
		} else {
			try {
				String url = LinkManager.generateAuthLink(context, login, password);
				// The e-mail and password are posted in the body, never in the address.
				HttpPost httppost = new HttpPost(url.substring(0, url.indexOf('?')));
				httppost.setEntity(new StringEntity(url.substring(url.indexOf('?') + 1)));
				httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
				HttpResponse resp = execute(httppost);

				// Session cookie, kept only once the sign-in succeeds
				String cookie = null;
				List<Cookie> new_cookies = getCookieStore().getCookies();
				// The store may also hold cookies from earlier requests; the first one with the
				// session name is used.
				for (Cookie c : new_cookies) {
					if (c.getName().equals(SESSION_COOKIE_NAME)) {
						cookie = c.getValue();
						break;
					}
				}
				
				// The body is read for every status, so the connection is released before
				// returning.
				InputStream is = resp.getEntity().getContent();
				String response = JSONParser.inputStreamToString(is);
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(response);
						// Success requires status 200 and a non-null user_id. In every other case
						// userId keeps its previous value.
						if (!jsonObject.isNull("user_id")) {
							userId = jsonObject.getInt("user_id");
							sessionCookie = cookie;
							Log.e(TAG, "Auth user id: "+userId);
							return true;
						}
					} catch (JSONException jse) {
						Log.e(TAG, "JSONException: "+jse.toString());
					}
				}
				return false;
			} catch (IOException e) {
				Log.e(TAG, "Error: posting to login form", e);
				return false;
			}
		}
		
	}
	
	/**
	 * Stays -1 until an authorize call reads a user_id.
	 */
	public int getUserId() {
		return userId;
	}
}
