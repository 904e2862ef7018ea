/*
 * Servlet registered under the service name peer whose GET answers "peer says " plus the name
 * parameter, so a test can tell that the reply came from the node hosting it; a missing name
 * prints null.
 */
package com.dranenex.http.testapp;

import com.dranenex.reflect.annotation.RpcClass;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that only the peer node hosts.
 */
@RpcClass("peer")
public class PeerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.getWriter().print("peer says " + req.getParameter("name"));
	}
}
