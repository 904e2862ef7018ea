// Stand-in for the framework's hardware helper.
package com.dranenex.myqdp.hardware;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HardWareUtils {

	public static InetAddress getInetAddress() throws UnknownHostException {
		return InetAddress.getLocalHost();
	}
}
