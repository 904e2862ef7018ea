/*
 * Serves static files from an html directory that is derived from the working directory when the
 * class loads. A request first looks up the StaticResource cache by path. On a miss, the file is
 * resolved under htmlPath. It gets a 404 text body if it lies outside that directory, is hidden,
 * is missing or is a directory; otherwise it is loaded into a StaticResource, cached and served.
 * setResponse adds content type, caching, CORS and ETag headers, and answers 304 without a body
 * when If-None-Match equals the resource's ETag.
 */
package com.dranenex.http.service;

import com.dranenex.http.common.HTTPParam;
import com.dranenex.http.core.NettyRequest;
import com.dranenex.myqdp.date.utils.GMTDateUtils;

import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;

/**
 * 文件服务
 */
public class HttpFileService extends HttpService {

	/**
	 * Set once by the static initializer below and shared by every instance.
	 */
	static private String htmlPath;

	/**
	 * Builds the 404 body from the requested path. UTF-8 is always supported, so the catch branch
	 * does not run in practice.
	 */
	byte[] getNotFoundPage(NettyRequest request) {
		byte[] notFound = null;
		try {
			notFound = (request.getPath() + "不存在！").getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return notFound;
	}

	int count = 0;
	/**
	 * Running total of handling milliseconds across all requests on this instance, printed with
	 * each response.
	 */
	long time = 0;

	static {
		String root = System.getProperty("user.dir");
		System.err.println("1=" + root);
		// If user.dir splits into three parts on colons, the first part is dropped and the path is
		// cut before any /cache/ segment. Otherwise a trailing bin/ is removed, so /opt/app/bin/
		// becomes /opt/app/ and htmlPath becomes /opt/app//html.
		String[] ss = root.split(":");
		if (ss.length == 3) {
			root = ss[1] + ":" + ss[2];
			int cacheIndex = root.indexOf("/cache/");
			if (cacheIndex > 0) {
				root = root.substring(0, cacheIndex);
			}
		} else {
			if (root.endsWith("bin/"))
				root = root.substring(0, root.length() - 4);
		}
		htmlPath = root + File.separator + "html";
	}

	@Override
	public FullHttpResponse handlerRequest(NettyRequest request) {
		long t1 = System.currentTimeMillis();
		FullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		StaticResource cacheResource = StaticResource.getResource(request.getPath());
		// A cache hit skips every file-system check and reuses the stored bytes and ETag.
		if (cacheResource != null) {
			setResponse(request, httpResponse, cacheResource);
			long time0 = (System.currentTimeMillis() - t1);
			time += time0;
			System.err.println(cacheResource.getDataLength() + "次a数：===" + time + "|" + time0 + "|" + request.getPath());
			return httpResponse;
		}
		String fileFullPath = htmlPath + request.getPath();
		File localFile = new File(fileFullPath);
		// 只允许访问html目录内的文件
		boolean insideHtmlPath = localFile.toPath().normalize().startsWith(new File(htmlPath).toPath().normalize());
		if (!insideHtmlPath || localFile.isHidden() || !localFile.exists() || localFile.isDirectory()) {
			System.err.println("fileFullPath " + fileFullPath + "  | " + request.getPath() + "不存在*************！");
			httpResponse.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
			httpResponse.setStatus(HttpResponseStatus.NOT_FOUND);
			byte[] notFoundPage = getNotFoundPage(request);
			setContent(httpResponse, notFoundPage);
			long time0 = (System.currentTimeMillis() - t1);
			time += time0;
			System.err.println("次b数：===" + time + "|" + time0 + "|" + request.getPath());
			return httpResponse;
		}
		boolean isSupportGzip = true;

		// gzip is always requested here; StaticResource decides the stored encoding, and
		// setResponse reads it back through isGzip.
		cacheResource = new StaticResource(localFile, isSupportGzip);
		// Stored under the request path, so later requests for the same path take the cache branch
		// above.
		StaticResource.putResource(request.getPath(), cacheResource);
		setResponse(request, httpResponse, cacheResource);
		long time0 = (System.currentTimeMillis() - t1);
		time += time0;
		System.err.println(cacheResource.getDataLength() + "次c数：===" + time + "|" + time0 + "|" + request.getPath());
		return httpResponse;

	}

	private void setResponse(NettyRequest request, FullHttpResponse httpResponse, StaticResource staticResource) {
		HttpHeaders requestHeaders = request.getFullHttpRequest().headers();
		HttpHeaders responseHeaders = httpResponse.headers();
		if (requestHeaders != null) {
			// 按文件后缀设置类型，未知后缀不设置
			String contentType = URLConnection.guessContentTypeFromName(request.getPath());
			if (contentType != null) {
				responseHeaders.set(HttpHeaderNames.CONTENT_TYPE, contentType);
			}
			// The Nettyid request header, when present, is echoed back unchanged.
			String id = requestHeaders.get("Nettyid");
			if (id != null) {
				responseHeaders.set("Nettyid", id);
			}
		}

		// Read before the cache branch and compared with the ETag at the end.
		String ifNoneMatch = requestHeaders.get(HttpHeaderNames.IF_NONE_MATCH);
		// 禁止一切缓存
		if (HTTPParam.getNoCacheStaticResource() != null
				&& HTTPParam.getNoCacheStaticResource().contains(request.getPath())) {
			responseHeaders.set("Pragma", "no-cache");
			responseHeaders.set("Cache-Control", "no-cache");
			responseHeaders.set("Expires", "0");
			System.out.println("<<<<<<<<<<<<<<<<<没设置缓存：" + request.getPath());
		} else {
			// Paths not on the no-cache list may be cached for one hour: max-age 3600 seconds and
			// an Expires time 3,600,000 ms ahead.
			responseHeaders.set(HttpHeaderNames.CACHE_CONTROL, "max-age=" + 3600);
			responseHeaders.set(HttpHeaderNames.EXPIRES, GMTDateUtils.getGMTExpiresTime(3600000L));
		}
		// The caller's Origin is echoed back as the allowed origin; without one, the configured
		// allowed origin is used.
		if (request.getFullHttpRequest().headers().get("Origin") != null) {
			responseHeaders.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN,
					request.getFullHttpRequest().headers().get("Origin"));
		} else if (request.getFullHttpRequest().headers().get("origin") != null) {
			// 解决跨域问题
			responseHeaders.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN,
					request.getFullHttpRequest().headers().get("origin"));
		} else {
			responseHeaders.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, HTTPParam.getServletAllowOrigin());
		}
		responseHeaders.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS, "POST,GET,OPTIONS,DELETE");
		responseHeaders.set(HttpHeaderNames.ACCESS_CONTROL_MAX_AGE, "3600");
		responseHeaders.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS, "Origin, X-Requested-With, Content-Type, Accept");

		// A matching If-None-Match yields 304 with no body and no ETag or encoding header.
		// Otherwise the stored bytes are sent with their ETag and, if gzipped, a gzip
		// Content-Encoding.
		if (ifNoneMatch != null && ifNoneMatch.equals(staticResource.getEtag())) {
			httpResponse.setStatus(HttpResponseStatus.NOT_MODIFIED);
		} else {
			if (staticResource.isGzip()) {
				responseHeaders.set(HttpHeaderNames.CONTENT_ENCODING, "gzip");
			}
			responseHeaders.set(HttpHeaderNames.ETAG, staticResource.getEtag());
			setContent(httpResponse, staticResource.getData());
		}
	}

	public static String getHtmlPath() {
		return htmlPath;
	}

}
