/*
 * Reads the HTTP session time setting from HTTPParam and converts it to a long.
 */
package com.dranenex.http.utils;

import com.dranenex.http.common.HTTPParam;

public class HttpParamUtils {
	//私有方法名
	public static final String ServletMethodNameParam = "operId";
	
	//Session会话过期时间，无法解析时退出程序
	public static long getSessionTime() {
		String timestr = HTTPParam.getSessionTime();
		long time = 0;
		try {
			// Long.valueOf throws for null or non-numeric text such as "30m", and that ends the
			// process.
			time = Long.valueOf(timestr);
		}catch(Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		return time;
	}
}
