/*
 * Immutable user record parsed from a JSON object, plus two nested records, Status and View, each
 * with its own JSON parser. Each valueOf logs a parse failure and returns null instead, so callers
 * must check for null. getAvatarBytes makes a blocking network fetch through NetworkUtilities
 * unless the avatar is the default one.
 */
package com.elnelor;

import android.text.TextUtils;
import android.util.Log;

import com.elnelor.utils.NetworkUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	private final int mUserId;	
	private final String mUserName;
	private final String mFirstName;
	private final String mLastName;
	private final String mCellPhone;
	private final String mEmail;
	private final boolean mIsDeleted;
	private final String mAvatarUrl;
	
	
	public int getUserId() {
		return mUserId;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getCellPhone() {
		return mCellPhone;
	}

	public String getEmail() {
		return mEmail;
	}

	public boolean isDeleted() {
		return mIsDeleted;
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}
	
	
	
	// Binary avatar
	public byte[] getAvatarBytes() {
		// The default avatar is not fetched
		byte[] avatarData = null;
		if(!mAvatarUrl.matches("avatar_bg_small")) {
			avatarData = NetworkUtilities.fetchAvatar(mAvatarUrl);			
		}
		return avatarData;
	}
	
	
	/**
	 * userId is unboxed into an int field, so passing null throws NullPointerException.
	 */
	public User(String userName, String firstName, String lastName, String cellPhone, String email, boolean IsDeleted, Integer userId, String avatarUrl) {
		this.mUserName = userName;
		this.mFirstName = firstName;
		this.mLastName = lastName;
		this.mCellPhone = cellPhone;
		this.mEmail = email;
		this.mIsDeleted = IsDeleted;
		this.mUserId = userId;
		this.mAvatarUrl = avatarUrl;
		
	}	
	/**
	 * Reads name and id as required keys and phone, email and avatar as optional ones. A missing
	 * name or id, or any other exception, is logged and yields null. isDeleted is always false for
	 * parsed users.
	 */
	public static User valueOf(final JSONObject user) {
		User returnedObj = null;
		try {			
			// Create user object
			final String userName = user.getString("name");
			// Splits at the first whitespace run only: "Ann Marie Lee" gives first name "Ann" and
			// last name "Marie Lee", and "Cher" gives an empty last name.
			final String[] userNameArr = userName.split("\\s+", 2);
			final String firstName = userNameArr[0];
			final String lastName = userNameArr.length > 1 ? userNameArr[1] : "";
			// Absent and empty optional values both become null, so getters return null rather
			// than an empty string.
			final String cellPhone = user.has("phone") && !TextUtils.isEmpty(user.getString("phone")) ? user.getString("phone") : null;
			final String email = user.has("email") && !TextUtils.isEmpty(user.getString("email")) ? user.getString("email") : null;
			final boolean isDeleted = false;
			final int userId = user.getInt("id");
			final String avatarUrl = user.has("normal_avatar_url") && !TextUtils.isEmpty(user.getString("normal_avatar_url")) ? user.getString("normal_avatar_url") : null;		
			returnedObj = new User(userName, firstName, lastName, cellPhone, email, isDeleted, userId, avatarUrl);
		} catch (Exception e) {
			Log.i("User", "Error parsing JSON user object" + e.toString());
		}
		return returnedObj;		
	}

	public static class Status {
		private final Integer mUserId;
		private final String mStatus;
		private final Long mTimestamp;
		
		public int getUserId() {
			return mUserId;
		}
		public String getStatus() {
			return mStatus;
		}
		public Long getTimestamp() {
			return mTimestamp;
		}


		
		public Status(Integer userId, String status, Long timestamp) {
			this.mUserId = userId;
			this.mStatus = status;
			this.mTimestamp = timestamp;
			
		}
		/**
		 * Reads user_id, status and timestamp; any missing key or wrong type is logged and yields
		 * null.
		 */
		public static User.Status valueOf(final JSONObject user) {
			Status returnedStatus = null;
			try {			
				// Create status object
				final int userId = user.getInt("user_id");
				final String status = user.getString("status");
				// The stored timestamp is the JSON value times 1000, so 1300 becomes 1300000.
				final Long timestamp = user.getLong("timestamp")*1000;
		
				returnedStatus = new User.Status(userId, status, timestamp);
			} catch (Exception e) {
				Log.i("User.Status", "Error parsing JSON user object");
			}
			return returnedStatus;		
		}		
	}

	public static class View {
		private final Movie mMovie;
		private final int mPosition;
		private final long mUpdatedAt;
		
		public Movie getMovie() {
			return mMovie;
		}
		public int getPosition() {
			return mPosition;
		}
		public long getUpdatedAt() {
			return mUpdatedAt;
		}
		public View(Movie movie, int position, long updatedAt) {
			this.mMovie = movie;
			this.mPosition = position;
			this.mUpdatedAt = updatedAt;
		}
		
		/**
		 * Builds the Movie from the same JSON object, then reads watched as the position and keeps
		 * watched_at unchanged. Only JSONException is turned into null; other exceptions reach the
		 * caller.
		 */
		public static User.View valueOf(final JSONObject view) {
			View userView = null;
			try {
				final Movie movieData = Movie.valueOf(view);
				final int position = view.getInt("watched");
				final long updatedAt = view.getLong("watched_at");
				userView = new User.View(movieData, position, updatedAt);
			} catch (JSONException e) {
				Log.e("User.View", "Error parsing JSON user.view object");
			}
			return userView;
		}
	}
}
