/*
 * Static helpers for MD5 hashing, reading a whole stream, hiding the soft keyboard and checking
 * screen density. hashRawResource reads a raw resource fully with readAllBytes and hashes the
 * bytes with md5Hex.
 */
package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ResourceUtils {

	/**
	 * Any exception, including a missing resource, is logged, and an empty string is returned
	 * instead of being thrown.
	 */
	public static String hashRawResource(Context context, int resourceId) {
		String result = "";
		try {
			InputStream inputStream = context.getResources().openRawResource(
					resourceId);
			byte[] data = readAllBytes(inputStream);
			result = md5Hex(data);
		} catch (Exception exception) {
			Log.e("HashedImageData", exception.getMessage());
		}
		return result;
	}

	/**
	 * Signum 1 makes BigInteger treat the digest as positive. toString(16) writes no leading
	 * zeros, so the hex can be shorter than 32 digits.
	 */
	private static String toHex(MessageDigest digest) {
		return new BigInteger(1, digest.digest()).toString(16);
	}

	/**
	 * The bytes are decoded as UTF-8 and re-encoded with the platform charset before hashing. Null
	 * is returned if UTF-8 is unsupported.
	 */
	public static String md5Hex(byte[] data) {
		String result = null;
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return result;
		}
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException exception) {
		}
		digest.update(text.getBytes(), 0, text.length());
		result = toHex(digest);
		return result;
	}

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Returns true for any density outside the five listed buckets, such as xxxhdpi or a tv
	 * density.
	 */
	public static boolean isNonStandardDensity(Context context) {
		boolean result = false;
		switch (context.getResources().getDisplayMetrics().densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
		case DisplayMetrics.DENSITY_MEDIUM:
		case DisplayMetrics.DENSITY_HIGH:
		case DisplayMetrics.DENSITY_XHIGH:
		case DisplayMetrics.DENSITY_XXHIGH:
			result = false;
			break;
		default:
			result = true;
			break;
		}
		return result;
	}

	/**
	 * Reads in 4096-byte chunks until read returns -1, so an empty stream gives an empty array.
	 */
	public static byte[] readAllBytes(InputStream inputStream)
			throws IOException {
		final int BUFFER_LENGTH = 4096;
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		byte[] data = new byte[BUFFER_LENGTH];
		int readLength;
		while (-1 != (readLength = inputStream.read(data))) {
			byteBuffer.write(data, 0, readLength);
		}
		return byteBuffer.toByteArray();
	}
}
