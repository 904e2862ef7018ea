/*
 * Immutable, serializable description of one HTTP node: its address, host, HTTP and HTTPS ports
 * kept as strings, and whether it serves static resources, with every field set once in the
 * constructor.
 */
package com.dranenex.http.core;

import java.io.Serializable;

/**
 * http节点信息：节点地址、主机、http及https端口、是否静态资源服务器
 */
public class HttpInfo implements Serializable {

	/**
	 * Fixed version id, so instances serialized for remote calls stay readable while the fields
	 * are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private final String address;
	private final String host;
	private final String httpPort;
	private final String httpsPort;
	private final boolean staticServer;

	public HttpInfo(String address, String host, String httpPort, String httpsPort, boolean staticServer) {
		this.address = address;
		this.host = host;
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
		this.staticServer = staticServer;
	}

	public String getAddress() {
		return address;
	}

	public String getHost() {
		return host;
	}

	public String getHttpPort() {
		return httpPort;
	}

	public boolean isStaticServer() {
		return staticServer;
	}
}
