/*
 * Servlet output stream that buffers every written byte in memory, so the whole response body can
 * be taken with getContent after the servlet returns.
 */
package com.dranenex.http.servlet;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * 收集servlet输出的字节
 */
public class MyServletOutputStream extends ServletOutputStream {

	private final ByteArrayOutputStream content = new ByteArrayOutputStream();

	@Override
	public void write(int b) {
		content.write(b);
	}

	public byte[] getContent() {
		// Each call returns a new copy of all bytes written so far.
		return content.toByteArray();
	}

	@Override
	public boolean isReady() {
		// Writes go to memory and never block, so the stream is always ready.
		return true;
	}

	@Override
	public void setWriteListener(WriteListener writeListener) {
		throw new UnsupportedOperationException();
	}
}
