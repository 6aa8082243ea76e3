/*
 * Reports whether a character sequence is null or has zero length.
 */
package com.getkeepsafe.relinker.livecloud;

final class TextUtils
{
	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}
}
