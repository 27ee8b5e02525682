/*
 * Turns a raw API response into a QUERY_ERRORS value: checkError first does a cheap substring test
 * for the three key words, and only when all of them appear does it parse the text and map the
 * integer code of a top-level "error" object through getError.
 */
package com.elnelor.api;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ErrorHandler {

	public static enum QUERY_ERRORS {
		WRONG_SIGNATURE,
		SERVICE_STOPPED,
		ACCESS_DENIED,
		NOT_AUTHORIZED,
		OK;
		
		/**
		 * Only 401, 402, 403 and 405 count as failures; every other code, 404 and 500 included,
		 * maps to OK.
		 */
		public static QUERY_ERRORS getError(int code) {
			QUERY_ERRORS error;
			switch (code) {
			case 401:
				error = QUERY_ERRORS.WRONG_SIGNATURE;
				break;
			case 402:
				error = QUERY_ERRORS.SERVICE_STOPPED;
				break;
			case 403:
				error = QUERY_ERRORS.ACCESS_DENIED;
				break;
			case 405:
				error = QUERY_ERRORS.NOT_AUTHORIZED;
				break;
			default:
				error = QUERY_ERRORS.OK;
			}
			
			return error;
		}
	}

	private final static String ERROR_NAME_OBJECT = "error";

	private final static String ERROR_CODE_OBJECT = "code";

	private final static String ERROR_MESSAGE_OBJECT = "message";

	public static QUERY_ERRORS checkError(String response) throws JSONException {
		QUERY_ERRORS error;
		
		if (!response.contains(ERROR_NAME_OBJECT) || !response.contains(ERROR_CODE_OBJECT)
				|| !response.contains(ERROR_MESSAGE_OBJECT)) {
			error = QUERY_ERRORS.OK;

		} else {
			// The words may stand in ordinary data, such as a list or a description: only an
			// error object makes an error.
			Object json = new JSONTokener(response).nextValue();
			JSONObject errorObj = (json instanceof JSONObject) ? ((JSONObject) json).optJSONObject(ERROR_NAME_OBJECT) : null;
			// getInt throws JSONException when the error object has no numeric code.
			error = (errorObj == null) ? QUERY_ERRORS.OK : QUERY_ERRORS.getError(errorObj.getInt(ERROR_CODE_OBJECT));
		}
		
		return error;
	}
}
