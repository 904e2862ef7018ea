/*
 * Lets filters and servlets run on one parsed request: parameters, path and session id come from
 * the NettyRequest, while headers, method, body and protocol come from the FullHttpRequest, and
 * attributes live only in this object. getSession looks the id up in HttpSessionManager and, when
 * asked to create, builds a new session and writes its id and a first-session flag back into the
 * NettyRequest, where any holder of that object can read them. The scheme is fixed as http, and
 * server name and port are parsed from the Host header.
 */
package com.dranenex.http.servlet;

import com.dranenex.http.core.NettyRequest;
import com.dranenex.http.session.HttpSessionManager;
import com.dranenex.http.session.NettyHttpSession;

import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * An HttpServletRequest over a parsed Netty request: parameters come from the NettyRequest, the
 * session from HttpSessionManager. Methods no caller needs throw UnsupportedOperationException.
 */
public class NettyServletRequest implements HttpServletRequest {

	private final NettyRequest nettyRequest;

	private final FullHttpRequest fullHttpRequest;

	/**
	 * ConcurrentHashMap accepts no null keys or values, which is why setAttribute removes the
	 * entry when given null.
	 */
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	/**
	 * Only stored and reported; getReader always decodes the body as UTF-8 whatever is set here.
	 */
	private String characterEncoding = "UTF-8";

	public NettyServletRequest(NettyRequest nettyRequest, FullHttpRequest fullHttpRequest) {
		this.nettyRequest = nettyRequest;
		this.fullHttpRequest = fullHttpRequest;
	}

	public NettyRequest getNettyRequest() {
		return nettyRequest;
	}

	@Override
	public String getParameter(String name) {
		return nettyRequest.getParameters().get(name);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(nettyRequest.getParameters().keySet());
	}

	@Override
	public String[] getParameterValues(String name) {
		// The request keeps one value per name, so the array has at most one element, and it is
		// null when the name is absent.
		String value = getParameter(name);
		return value == null ? null : new String[] { value };
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// A fresh map on each call; changes to it never reach the request's parameters.
		Map<String, String[]> map = new HashMap<String, String[]>();
		for (Map.Entry<String, String> entry : nettyRequest.getParameters().entrySet()) {
			map.put(entry.getKey(), new String[] { entry.getValue() });
		}
		return map;
	}

	@Override
	public String getHeader(String name) {
		return fullHttpRequest.headers().get(name);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		// getAll returns every value of a repeated header line.
		return Collections.enumeration(fullHttpRequest.headers().getAll(name));
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		return Collections.enumeration(fullHttpRequest.headers().names());
	}

	@Override
	public int getIntHeader(String name) {
		String value = getHeader(name);
		// -1 when the header is missing; a non-numeric value throws NumberFormatException.
		return value == null ? -1 : Integer.parseInt(value);
	}

	@Override
	public long getDateHeader(String name) {
		// getTimeMillis parses an HTTP date and gives null when the header is missing or
		// unparseable, which becomes -1.
		Long value = fullHttpRequest.headers().getTimeMillis(name);
		return value == null ? -1 : value;
	}

	@Override
	public String getMethod() {
		return fullHttpRequest.method().name();
	}

	@Override
	public String getRequestURI() {
		// Raw, undecoded path of the current URL, e.g. /a%20b?x=1 gives /a%20b, while
		// getServletPath returns the decoded form.
		return new QueryStringDecoder(nettyRequest.getRequestUrl()).rawPath();
	}

	@Override
	public StringBuffer getRequestURL() {
		return new StringBuffer(getScheme()).append("://").append(getHeader("Host")).append(getRequestURI());
	}

	@Override
	public String getQueryString() {
		String query = new QueryStringDecoder(nettyRequest.getRequestUrl()).rawQuery();
		// rawQuery is empty when there is no '?', and that case is reported as null.
		return query.isEmpty() ? null : query;
	}

	@Override
	public String getServletPath() {
		// With an empty context path and null path info, the whole decoded path is reported as the
		// servlet path.
		return nettyRequest.getPath();
	}

	@Override
	public String getPathInfo() {
		return null;
	}

	@Override
	public String getContextPath() {
		return "";
	}

	@Override
	public Cookie[] getCookies() {
		String header = getHeader("Cookie");
		// No header, or an empty one, gives null rather than an empty array.
		if (header == null || header.isEmpty()) {
			return null;
		}
		List<Cookie> cookies = new ArrayList<Cookie>();
		// Only name and value are copied into each servlet Cookie.
		for (io.netty.handler.codec.http.cookie.Cookie cookie : ServerCookieDecoder.LAX.decode(header)) {
			cookies.add(new Cookie(cookie.name(), cookie.value()));
		}
		return cookies.toArray(new Cookie[0]);
	}

	@Override
	public HttpSession getSession(boolean create) {
		// A null id skips the lookup; when the session is missing and create is true, a new one is
		// built and its id replaces the requested id.
		NettyHttpSession session = nettyRequest.getSessionId() == null ? null
				: HttpSessionManager.getHttpSession(nettyRequest.getSessionId());
		if (session == null && create) {
			session = HttpSessionManager.buildSession();
			nettyRequest.setSessionId(session.getId());
			nettyRequest.setFirstSession(true);
		}
		return session;
	}

	@Override
	public HttpSession getSession() {
		return getSession(true);
	}

	@Override
	public String getRequestedSessionId() {
		return nettyRequest.getSessionId();
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		// Uses getSession(false), so checking validity never creates a session.
		return getSession(false) != null;
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		// Derived from the first-session flag: true whenever the session was not created during
		// this request, without reading the Cookie header.
		return !nettyRequest.isFirstSession();
	}

	@Override
	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	@Override
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String url) {
		return new HttpRequestDispatcher(url);
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	@Override
	public void setAttribute(String name, Object value) {
		// A null value removes the name, matching the servlet rule that setting null equals
		// removing.
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
		this.characterEncoding = env;
	}

	@Override
	public int getContentLength() {
		// Readable bytes of the aggregated body, not the Content-Length header.
		return fullHttpRequest.content().readableBytes();
	}

	@Override
	public long getContentLengthLong() {
		return getContentLength();
	}

	@Override
	public String getContentType() {
		return getHeader(HttpHeaderNames.CONTENT_TYPE.toString());
	}

	@Override
	public ServletInputStream getInputStream() {
		// getBytes copies the readable bytes without moving the buffer's reader index, so each
		// call returns a fresh stream from the start and getReader can still read the body.
		final ByteArrayInputStream in = new ByteArrayInputStream(ByteBufUtil.getBytes(fullHttpRequest.content()));
		return new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public boolean isFinished() {
				// Finished once every copied byte has been consumed.
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public BufferedReader getReader() {
		// Decodes the whole body as UTF-8 on each call, independent of characterEncoding.
		return new BufferedReader(new StringReader(nettyRequest.getBody()));
	}

	@Override
	public String getProtocol() {
		return fullHttpRequest.protocolVersion().text();
	}

	@Override
	public String getScheme() {
		// Fixed for every request, whichever listener accepted it; isSecure likewise always
		// returns false.
		return "http";
	}

	@Override
	public String getServerName() {
		String host = getHeader("Host");
		// Drops the port part, e.g. h:8080 gives h.
		return host == null ? null : host.split(":")[0];
	}

	@Override
	public int getServerPort() {
		String host = getHeader("Host");
		// h:8080 gives 8080, while h or a missing header gives 80; a non-numeric port throws
		// NumberFormatException.
		return host == null || host.indexOf(':') < 0 ? 80 : Integer.parseInt(host.substring(host.indexOf(':') + 1));
	}

	@Override
	public String getRemoteAddr() {
		// Address and host both return the IP stored on the NettyRequest, with no name lookup.
		return nettyRequest.getIp();
	}

	@Override
	public String getRemoteHost() {
		return nettyRequest.getIp();
	}

	@Override
	public Locale getLocale() {
		// The JVM default locale, whatever the request's headers say.
		return Locale.getDefault();
	}

	@Override
	public Enumeration<Locale> getLocales() {
		return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public boolean isAsyncStarted() {
		return false;
	}

	@Override
	public boolean isAsyncSupported() {
		return false;
	}

	@Override
	public DispatcherType getDispatcherType() {
		return DispatcherType.REQUEST;
	}

	/**
	 * No authentication layer: auth type, remote user and principal are null, and every role check
	 * is false.
	 */
	@Override
	public String getAuthType() {
		return null;
	}

	@Override
	public String getRemoteUser() {
		return null;
	}

	@Override
	public Principal getUserPrincipal() {
		return null;
	}

	@Override
	public boolean isUserInRole(String role) {
		return false;
	}

	@Override
	public String getPathTranslated() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String changeSessionId() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean authenticate(HttpServletResponse response) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void login(String username, String password) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void logout() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<Part> getParts() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Part getPart(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getRealPath(String path) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getRemotePort() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getLocalName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getLocalAddr() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getLocalPort() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServletContext getServletContext() {
		throw new UnsupportedOperationException();
	}

	@Override
	public AsyncContext startAsync() {
		throw new UnsupportedOperationException();
	}

	@Override
	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
		throw new UnsupportedOperationException();
	}

	@Override
	public AsyncContext getAsyncContext() {
		throw new UnsupportedOperationException();
	}
}
