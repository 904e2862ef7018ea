/*
 * In-memory HttpServletResponse over a Netty FullHttpResponse. Servlet code records status,
 * headers, content type and body in fields, which callers later read back through getStatus,
 * getHeaders, getContent and getNettyResponse. Headers sit in a single-valued map, so add methods
 * overwrite. The body comes from either a StringWriter or an output stream, and each guards
 * against the other being used first. Several optional servlet methods throw
 * UnsupportedOperationException, and cookie and locale calls do nothing.
 */
package com.dranenex.http.servlet;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class NettyServletResponse implements HttpServletResponse {
	/**
	 * Created by the constructor and replaceable through setNettyResponse; the header map below is
	 * a separate HashMap, not this response's headers.
	 */
	private FullHttpResponse nettyResponse;

	private String contentType;

	/**
	 * -1 means no length was set.
	 */
	private int contentLength = -1;

	/**
	 * Starts at 0 until setStatus, sendError or sendRedirect runs, independent of the status
	 * passed to the constructor.
	 */
	private int status;

	/**
	 * Overwritten by setCharacterEncoding or by a charset parameter in setContentType.
	 */
	private String encoding = "UTF-8";

	private StringWriter writer;

	private MyServletOutputStream out;

	private Map<String, String> headers = new HashMap<String, String>();

	public NettyServletResponse(HttpVersion version, HttpResponseStatus status) {
		this.nettyResponse = new DefaultFullHttpResponse(version, status);

	}

	public NettyServletResponse(HttpVersion version, HttpResponseStatus status, ByteBuf content) {
		this.nettyResponse = new DefaultFullHttpResponse(version, status, content);
	}

	public void setNettyResponse(FullHttpResponse nettyResponse) {
		this.nettyResponse = nettyResponse;
	}

	public FullHttpResponse getNettyResponse() {
		return nettyResponse;
	}
	
	public Map<String, String> getHeaders() {
		return headers;
	}

	public int getContentLength() {
		return contentLength;
	}

	public byte[] getContent() {
		// The writer takes precedence over the stream. Writer text is encoded with the response's
		// character encoding, UTF-8 unless set.
		if (writer != null) {
			return writer.toString().getBytes(Charset.forName(encoding));
		} else if (out != null) {
			return out.getContent();
		} else {
			// Neither getWriter nor getOutputStream was called, so the body is empty.
			return new byte[0];
		}
	}

	/**
	 * Replaces the map wholesale, and later header calls write into the map passed here.
	 */
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public void setContentLength(int length) {
		this.contentLength = length;
		setIntHeader("Content-Length", length);
	}

	@Override
	public boolean containsHeader(String name) {
		// A name mapped to a null value counts as absent.
		if (headers.get(name) != null) {
			return true;
		}
		return false;
	}

	@Override
	public String encodeURL(String url) {
		return url;
	}


	@Override
	public String encodeRedirectURL(String url) {
		throw new UnsupportedOperationException();
	}


	/**
	 * Only the status is recorded; the message is dropped and the body is left untouched.
	 */
	@Override
	public void sendError(int statusCode, String message) throws IOException {
		setStatus(statusCode);
	}


	@Override
	public void sendError(int statusCode) throws IOException {
		sendError(statusCode, null);
	}


	/**
	 * Sets 302 with the location stored as given, without resolving it to an absolute URL.
	 */
	@Override
	public void sendRedirect(String location) throws IOException {
		setStatus(SC_FOUND);
		System.err.println("s:"+location);
		setHeader("Location", location);
	}

	@Override
	public void setDateHeader(String name, long date) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addDateHeader(String name, long date) {
		throw new UnsupportedOperationException();

	}

	@Override
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * Overwrites rather than appends: addHeader("X","a") then addHeader("X","b") leaves only "b".
	 */
	@Override
	public void addHeader(String name, String value) {
		headers.put(name, value);

	}

	@Override
	public void setIntHeader(String name, int value) {
		setHeader(name, value+"");
	}

	@Override
	public void addIntHeader(String name, int value) {
		setHeader(name, value+"");
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void setStatus(int statusCode) {
		this.status = statusCode;
	}


	@Override
	public String getHeader(String name) {
		return headers.get(name);
	}


	@Override
	public Collection<String> getHeaders(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> getHeaderNames() {
		return headers.keySet();
	}

	@Override
	public String getCharacterEncoding() {
		return encoding;
	}

	@Override
	public void setCharacterEncoding(String charset) {
		this.encoding = charset;

	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public void setContentType(String type) {
		// type must be non-null because indexOf is called on it. The encoding is everything after
		// "charset=", so "text/html; charset=GBK" gives "GBK" and "charset=UTF-8; x=y" gives
		// "UTF-8; x=y".
		setHeader("Content-Type", type);
		this.contentType = type;
        String charset = "charset=";
        int i = type.indexOf(charset);
        if (i >= 0) {
            encoding = type.substring(i + charset.length());
        }

	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		// One stream is created and reused, and the writer check sits only in the write(byte[])
		// override.
		if (out == null) {
			out = new MyServletOutputStream() {
				@Override
				public void write(byte[] bytes) throws IOException {
					if (NettyServletResponse.this.writer != null) {
						throw new IllegalStateException("getWriter() has already been called for this response ");
					}
					super.write(bytes);
				}

			};
		}
		return out;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			// Every call wraps the same StringWriter in a new PrintWriter, so text from earlier
			// calls accumulates; the stream check sits in write(char[]).
			writer = new StringWriter() {
				@Override
				public void write(char[] chars) throws IOException {
					if (NettyServletResponse.this.out != null) {
						throw new IllegalStateException("getOutputStream() has already been called for this response ");
					}
					super.write(chars);
				}

			};
		}
		return new PrintWriter(writer);
	}

	@Override
	public int getBufferSize() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setBufferSize(int size) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void flushBuffer() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void resetBuffer() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isCommitted() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setStatus(int status, String msg) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The locale is ignored and getLocale returns null, so callers must handle null.
	 */
	@Override
	public void setLocale(Locale loc) {
	}

	@Override
	public Locale getLocale() {
		return null;
	}

	/**
	 * Cookies are discarded and never reach headers.
	 */
	@Override
	public void addCookie(Cookie cookie) {

	}

	@Override
	public String encodeUrl(String url) {
		return url;
	}

	@Override
	public String encodeRedirectUrl(String url) {
		return url;
	}

	@Override
	public void setContentLengthLong(long len) {}
}
