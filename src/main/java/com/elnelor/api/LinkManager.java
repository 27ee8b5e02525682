/*
 * Builds signed GET links for the media API. Each generator joins the app id, the unique device id
 * and the request parameters into a query string. It hashes that string with the secret key
 * appended, then hands both to compileLink, which adds the endpoint and a trailing sig parameter.
 * The hashed text is always the unencoded string, while the link may carry a space-replaced or
 * URL-encoded copy, so parameter order and values must stay the same in both. The getSignFor
 * methods return the hash alone, with no link built.
 */
package com.elnelor.api;

import android.content.Context;
import android.util.Log;

import com.elnelor.utils.DeviceManager;
import com.elnelor.utils.ServiceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LinkManager {

	private final static String TAG = "LinkManager";

	/**
	 * Each prefix already ends in "=", so the value is appended right after it and "&" goes only
	 * between pairs.
	 */
	private static final String APP_ID_PARAM = "app_id=";

	private static final String ID_OF_CLIENT = "id=";

	private static final String SIG = "sig=";

	private static final String PROJECT_ID = "project_id=";

	private static final String PAGE = "page=";

	private static final String PER_PAGE = "per_page=";

	private static final String ORDER = "order=";

	private static final String QUERY = "q=";

	private static final String CATEGORY_ID = "category_id=";

	private static final String TRACK_ID = "track_id=";

	private static final String TEXT = "text=";

	private static final String EMAIL = "email=";

	private static final String PASSWORD = "password=";

	private static final String USER_ID = "user_id=";

	public final static String INVALID_SIGNATURE = "END_OF_SIGN";

	/**
	 * Here category_id comes before id, unlike most other generators; the hash covers the text
	 * with real spaces while the link gets them as %20.
	 */
	public static String generateProjectsLink(Context context, int cat_id) {
		String text_for_md5 = APP_ID_PARAM + DeviceManager.getAppId(context) + "&" + CATEGORY_ID + cat_id
				+ "&" + ID_OF_CLIENT + ServiceUtils.getUniqueDeviceId(context);

		String link = compileLink("projects", text_for_md5.replace(" ", "%20"),
				ServiceUtils.md5(text_for_md5 + DeviceManager.getSecretKey(context)));
		return link;
	}

	/**
	 * Uses the same parameters as the projects listing, but with project_id in place of
	 * category_id and placed last; no space replacement is done here.
	 */
	public static String generateProjectLink(Context context, int projectId) {
		final String textForLinkMake = APP_ID_PARAM + DeviceManager.getAppId(context) + "&"
				+ ID_OF_CLIENT + ServiceUtils.getUniqueDeviceId(context) + "&" + PROJECT_ID + projectId;

		final String link = compileLink("projects", textForLinkMake,
				ServiceUtils.md5(textForLinkMake + DeviceManager.getSecretKey(context)));

		return link;
	}

	public static String generateMoviesLink(Context context, int projectId, int page, int perPage) {
		// The fixed order value "episode DESC, published_at DESC" is why spaces are replaced
		// below: the link shows "episode%20DESC,%20published_at%20DESC" with the comma left as is,
		// while the hash is taken over the spaced text.
		final String textForLinkMake = APP_ID_PARAM + DeviceManager.getAppId(context) + "&"
				+ ID_OF_CLIENT + ServiceUtils.getUniqueDeviceId(context) + "&" + ORDER
				+ "episode DESC, published_at DESC" + "&" + PAGE + page + "&" + PER_PAGE
				+ perPage + "&" + PROJECT_ID + projectId;

		final String link = compileLink("tracks", textForLinkMake.replace(" ", "%20"),
				ServiceUtils.md5(textForLinkMake + DeviceManager.getSecretKey(context)));

		return link;
	}

	public static String generateQuotesLink(Context context, int movie_id, int page, int per_page) {
		// Produces the same parameter string as generateCommentsLink for the same arguments; only
		// the endpoint differs, quotes versus events.
		final String textForLinkMake = APP_ID_PARAM + DeviceManager.getAppId(context) + "&"
				+ ID_OF_CLIENT + ServiceUtils.getUniqueDeviceId(context) + "&" + PAGE + page
				+ "&" + PER_PAGE + per_page + "&" + TRACK_ID + movie_id;

		final String link = compileLink("quotes", textForLinkMake,
				ServiceUtils.md5(textForLinkMake + DeviceManager.getSecretKey(context)));

		return link;
	}

	public static String generateSearchLink(Context context, String query, int page, int per_page)
			throws UnsupportedEncodingException {
		// The signature is computed over the raw query, the link carries the encoded one
		final String textForMd5 = APP_ID_PARAM + DeviceManager.getAppId(context) + "&" + ID_OF_CLIENT
				+ ServiceUtils.getUniqueDeviceId(context) + "&" + PAGE + page + "&"
				+ PER_PAGE + per_page + "&" + QUERY + query;

		// For a query of "a b&c", URLEncoder yields "a+b%26c", so the link holds that while the
		// hash still covers "a b&c".
		final String textForLinkMake = APP_ID_PARAM + DeviceManager.getAppId(context) + "&"
				+ ID_OF_CLIENT + ServiceUtils.getUniqueDeviceId(context) + "&" + PAGE + page
				+ "&" + PER_PAGE + per_page + "&" + QUERY
				+ URLEncoder.encode(query, "UTF-8");

		final String link = compileLink("search", textForLinkMake,
				ServiceUtils.md5(textForMd5 + DeviceManager.getSecretKey(context)));

		return link;
	}

	public static String generateCommentsLink(Context context, int movie_id, int page, int per_page) {
		final String textForLinkMake = APP_ID_PARAM + DeviceManager.getAppId(context) + "&"
				+ ID_OF_CLIENT + ServiceUtils.getUniqueDeviceId(context) + "&" + PAGE + page
				+ "&" + PER_PAGE + per_page + "&" + TRACK_ID + movie_id;

		final String link = compileLink("events", textForLinkMake,
				ServiceUtils.md5(textForLinkMake + DeviceManager.getSecretKey(context)));

		return link;
	}

	public static String generateMyWaveCommentsLink(Context context, int user_id, int page) {

		// Unlike generateCommentsLink, no per_page is sent, and user_id takes the place of
		// track_id.
		final String textForLinkMake = APP_ID_PARAM + DeviceManager.getAppId(context) + "&"
				+ ID_OF_CLIENT + ServiceUtils.getUniqueDeviceId(context) + "&" + PAGE + page
				+ "&" + USER_ID + user_id;
		final String link = compileLink("events", textForLinkMake,
				ServiceUtils.md5(textForLinkMake + DeviceManager.getSecretKey(context)));

		return link;
	}

	/**
	 * Returns only the signature, hashing text exactly as given with no encoding, with the
	 * parameters in the order id, text, track_id.
	 */
	public static String getSignForSendCommentParams(Context context, int movie_id, String text) {
		final String textForMd5 = APP_ID_PARAM + DeviceManager.getAppId(context) + "&" + ID_OF_CLIENT
				+ ServiceUtils.getUniqueDeviceId(context) + "&" + TEXT + text + "&"
				+ TRACK_ID + movie_id;

		return ServiceUtils.md5(textForMd5 + DeviceManager.getSecretKey(context));
	}

	/**
	 * Same as getSignForSendCommentParams, but keyed by user_id instead of track_id.
	 */
	public static String getSignForSendMyWaveCommentParams(Context context, int user_id, String text) {

		final String textForMd5 = APP_ID_PARAM + DeviceManager.getAppId(context) + "&" + ID_OF_CLIENT
				+ ServiceUtils.getUniqueDeviceId(context) + "&" + TEXT + text + "&"
				+ USER_ID + user_id;

		return ServiceUtils.md5(textForMd5 + DeviceManager.getSecretKey(context));
	}

	public static String generateAuthLink(Context c, String email, String passwd)
			throws UnsupportedEncodingException {

		// The signature is computed over the raw e-mail and password, the link carries them
		// encoded. It goes over TLS, and AuthorizedHttpClient posts its parameters in the body.
		final String textForLinkGenerate = APP_ID_PARAM + DeviceManager.getAppId(c) + "&" + EMAIL + email
				+ "&" + ID_OF_CLIENT + ServiceUtils.getUniqueDeviceId(c) + "&" + PASSWORD
				+ passwd;
		final String textForLinkMake = APP_ID_PARAM + DeviceManager.getAppId(c) + "&" + EMAIL
				+ URLEncoder.encode(email, "UTF-8") + "&" + ID_OF_CLIENT + ServiceUtils.getUniqueDeviceId(c)
				+ "&" + PASSWORD + URLEncoder.encode(passwd, "UTF-8");

		final String link = compileLink("sessions", textForLinkMake,
				ServiceUtils.md5(textForLinkGenerate + DeviceManager.getSecretKey(c)));

		// The pattern is anchored at the start, so only the scheme of the link built by
		// compileLink changes to https.
		return link.replaceFirst("^http:", "https:");
	}

	public static String generateFetchFriendsLink(Context context, int user_id) {
		Log.e(TAG, "" + user_id);
		final String textForLinkGenerate = APP_ID_PARAM + DeviceManager.getAppId(context) + "&"
				+ ID_OF_CLIENT + ServiceUtils.getUniqueDeviceId(context) + "&" + USER_ID + user_id;

		final String link = compileLink("friends", textForLinkGenerate,
				ServiceUtils.md5(textForLinkGenerate + DeviceManager.getSecretKey(context)));

		return link;
	}

	private static String compileLink(String method, String textForLink, String md5) {
		final StringBuilder sb = new StringBuilder();
		sb.append("http://media-portal.example/api/").append(method).append(".json?").append(textForLink).append("&")
				.append(SIG).append(md5);
		return sb.toString();
	}

}
