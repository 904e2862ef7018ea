/*
 * Servlet filter registered under the service name guard. A deny parameter with any value, even an
 * empty one, ends the request with the redirect; otherwise the request and response pass unchanged
 * to the rest of the chain.
 */
package com.dranenex.http.testapp;

import com.dranenex.reflect.annotation.RpcClass;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * A user's filter: a request with the parameter "deny" is sent to the login page.
 */
@RpcClass("guard")
public class GuardFilter implements Filter {

	@Override
	public void init(FilterConfig config) {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		if (req.getParameter("deny") != null) {
			((HttpServletResponse) resp).sendRedirect("/login.html");
			// Returning here keeps the chain from also running and writing into a response that
			// the redirect has already committed.
			return;
		}
		chain.doFilter(req, resp);
	}

	@Override
	public void destroy() {
	}
}
