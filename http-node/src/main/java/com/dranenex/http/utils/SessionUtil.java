/*
 * Flags a servlet session for syncing by setting a flag on its Netty session.
 */
package com.dranenex.http.utils;

import com.dranenex.http.session.NettyHttpSession;

import javax.servlet.http.HttpSession;

public class SessionUtil {

	void setSync(HttpSession httpSession) {
		// The cast throws ClassCastException for any other HttpSession implementation.
		NettyHttpSession nettyHttpSession = (NettyHttpSession) httpSession;
		nettyHttpSession.setSyns(true);
	}
}
