/*
 * Static helpers for device and session ids, lower-case MD5 hashing and turning server HTML into
 * plain text. The session id is built once from the device id and the clock, hashed by md5, and
 * then held in a static field for the rest of the process.
 */
package com.elnelor.utils;

import android.content.Context;
import android.text.Html;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Идентификаторы устройства и сессии, подпись запросов и очистка текста с сервера.
 */
public class ServiceUtils {
	/**
	 * Null until the first generateSID call, then shared by every caller in the process.
	 */
	private static String sessionId;

	/** The id kept in the user_stat table, made on the first start. */
	public static String getUniqueDeviceId(Context context) {
		return AppStat.getDeviceUniqueid(context);
	}

	/** Lower-case hex MD5 of the UTF-8 bytes. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops negative bytes from sign-extending, so each byte gives
				// exactly two hex digits, and MD5's 16 bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Drops markup and decodes entities: "<b>Tom &amp; Jerry</b> " gives "Tom & Jerry". */
	public static String purify(String text) {
		return Html.fromHtml(text).toString().trim();
	}

	public static String generateUniqueId(Context context) {
		// Gives a new random id on every call; the context is not used.
		return UUID.randomUUID().toString();
	}

	/** One id for the whole run of the application, sent with each statistics hit. */
	public static synchronized String generateSID(Context context) {
		if (sessionId == null) {
			sessionId = md5(getUniqueDeviceId(context) + System.currentTimeMillis());
		}
		return sessionId;
	}
}
