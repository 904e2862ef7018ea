/*
 * Servlet registered as the RPC service hello, used by tests to exercise sessions, calls by
 * operId, dispatching and response charsets. doGet keeps a per-session counter and prints it with
 * the session id, so two calls in one session show 1 and then 2 with the same id. The other public
 * methods take the request and response directly and write or forward without any session state.
 */
package com.dranenex.http.testapp;

import com.dranenex.reflect.annotation.RpcClass;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A user's servlet: service() counts calls in the session; info, toIndex, toInfo and gbk are called by operId.
 */
@RpcClass("hello")
public class HelloServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		HttpSession session = req.getSession();
		Integer count = (Integer) session.getAttribute("count");
		// The first call in a new session finds no attribute and starts at 1.
		count = count == null ? 1 : count + 1;
		session.setAttribute("count", count);
		resp.getWriter().print("hello " + req.getParameter("name") + " " + count + " " + session.getId());
	}

	public void info(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.getWriter().print("info " + req.getParameter("operServiceId") + "/" + req.getParameter("operMethodId"));
	}

	public void toIndex(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		req.getRequestDispatcher("/index.html").forward(req, resp);
	}

	public void toInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		// Forwards back into this servlet with operId=info, so info answers with operMethodId
		// viaDispatch, which shows the dispatched query reached it.
		req.getRequestDispatcher("/hello?operId=info&operMethodId=viaDispatch").forward(req, resp);
	}

	public void gbk(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// The GBK charset is set before getWriter so that the writer encodes the Chinese text as
		// GBK.
		resp.setContentType("text/plain; charset=GBK");
		resp.getWriter().print("你好");
	}
}
