/*
 * Holds one aggregated Netty request together with the values later steps fill in: the effective
 * URL, session id, client IP, first-session flag, string and file parameters and the POST decoder.
 * The URL starts as the raw URI; setRequestUrl replaces it and merges its query parameters into
 * the map, and getPath always decodes from whatever URL is current. Parameters keep one value per
 * name.
 */
package com.dranenex.http.core;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.util.CharsetUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 解析后的http请求：请求地址(去掉;JSESSIONID部分)、sessionId、客户端IP及请求参数
 */
public class NettyRequest {

	private final FullHttpRequest fullHttpRequest;
	//请求地址，初始为请求的uri
	private String requestUrl;
	private String sessionId;
	private String ip;
	//是否第一次建立会话
	private boolean firstSession;
	/**
	 * A plain HashMap that setParameters can swap out, so a reference taken before the swap keeps
	 * pointing at the old map.
	 */
	private Map<String, String> parameters = new HashMap<String, String>();
	private Map<String, FileUpload> fileParameters = new HashMap<String, FileUpload>();
	//POST请求体的解码器，响应后销毁，释放其数据及上传的临时文件
	private HttpPostRequestDecoder postDecoder;

	public NettyRequest(FullHttpRequest fullHttpRequest) {
		this.fullHttpRequest = fullHttpRequest;
		this.requestUrl = fullHttpRequest.uri();
	}

	public FullHttpRequest getFullHttpRequest() {
		return fullHttpRequest;
	}

	/**
	 * 请求体内容(UTF-8)，不改变读取位置
	 */
	public String getBody() {
		return fullHttpRequest.content().toString(CharsetUtil.UTF_8);
	}

	/**
	 * 解码后的路径，不含查询参数，如 /a/b.html?x=1 为 /a/b.html
	 */
	public String getPath() {
		// rawPath keeps percent escapes, and decodeComponent then resolves them, e.g.
		// /a%20b.html?x=1 gives "/a b.html".
		return QueryStringDecoder.decodeComponent(new QueryStringDecoder(requestUrl).rawPath());
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	/**
	 * 新地址查询串中的参数加入请求参数，同名的取新值
	 */
	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
		// Only the first value of a repeated key is kept, and parameters missing from the new URL
		// stay, e.g. {x=1, y=2} with /p?x=5&x=6 becomes {x=5, y=2}.
		for (Map.Entry<String, List<String>> entry : new QueryStringDecoder(requestUrl).parameters().entrySet()) {
			parameters.put(entry.getKey(), entry.getValue().get(0));
		}
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Also written by NettyServletRequest.getSession when it creates a session, replacing the id
	 * the client sent.
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public boolean isFirstSession() {
		return firstSession;
	}

	public void setFirstSession(boolean firstSession) {
		this.firstSession = firstSession;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public Map<String, FileUpload> getFileParameters() {
		return fileParameters;
	}

	public HttpPostRequestDecoder getPostDecoder() {
		return postDecoder;
	}

	public void setPostDecoder(HttpPostRequestDecoder postDecoder) {
		this.postDecoder = postDecoder;
	}
}
