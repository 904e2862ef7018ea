/*
 * Byte helpers: compressGZIP gzips a whole array in memory, and readAll drains a stream into an
 * array and closes it, giving an empty array for null.
 */
package com.dranenex.http.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

public class HttpUtils {

	/**
	 * gzip压缩
	 */
	public static byte[] compressGZIP(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(data);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// The array is read only after the try has closed the gzip stream, which writes the
		// trailer; reading it earlier would give a cut-off archive.
		return out.toByteArray();
	}

	/**
	 * 读取流的全部内容并关闭流，null时为空
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream input = in) {
				byte[] buffer = new byte[8192];
				for (int n; (n = input.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			}
		}
		return out.toByteArray();
	}
}
