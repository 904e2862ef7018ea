// Stand-in for the framework's call helpers.
package com.dranenex.rpc.utils;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.UUID;

public class RpcUtils {

	public static String buildId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static boolean isUnknownHostException(Throwable e) {
		return hasCause(e, UnknownHostException.class, null);
	}

	public static boolean isConnectionRefusedException(Throwable e) {
		return hasCause(e, ConnectException.class, "refused");
	}

	public static boolean isRmtConnectTimeOutException(Throwable e) {
		return hasCause(e, ConnectException.class, "timed out");
	}

	private static boolean hasCause(Throwable e, Class<? extends Throwable> type, String text) {
		for (; e != null; e = e.getCause()) {
			if (type.isInstance(e) && (text == null || String.valueOf(e.getMessage()).contains(text))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The JSON text of a call's values, without surrounding blanks.
	 */
	public static String formateValueJson(String valueJson) {
		return valueJson == null ? null : valueJson.trim();
	}

	/**
	 * Example: "c1", "getData", "t1" give "c1:getData:t1".
	 */
	public static String getTableId(String clusterAddr, String methodName, String tableServiceCode) {
		return clusterAddr + ":" + methodName + ":" + tableServiceCode;
	}
}
