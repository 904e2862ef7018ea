// Stand-in for the framework's string helpers.
package com.dranenex.myqdp.server.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

public class StringUtils {

	public static boolean isStrNull(String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * Null, or a string that is blank.
	 */
	public static boolean isNull(Object value) {
		return value == null || (value instanceof String && isStrNull((String) value));
	}

	public static int toInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public static boolean isTrue(String value) {
		return value != null && "true".equalsIgnoreCase(value.trim());
	}

	/**
	 * Example: {a, b} and "code" give " where code not in ('a','b')".
	 */
	public static String set2StringNotIn(Set<String> values, String column) {
		StringBuilder sb = new StringBuilder(" where ").append(column).append(" not in (");
		boolean first = true;
		for (String value : values) {
			sb.append(first ? "" : ",").append('\'').append(value.replace("'", "''")).append('\'');
			first = false;
		}
		return sb.append(')').toString();
	}

	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
