// Stand-in for the framework's date helper: HTTP dates (RFC 1123, GMT).
package com.dranenex.myqdp.date.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GMTDateUtils {

	public static String getGMTExpiresTime() {
		return getGMTExpiresTime(0L);
	}

	public static String getGMTExpiresTime(long millisFromNow) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(System.currentTimeMillis() + millisFromNow));
	}
}
