/*
 * Helpers for the servlet path: spotting static resources, taking a servlet name from a path,
 * finding the node that registered a servlet (this one first, then cluster servers), running this
 * node's Filter instances as a chain, invoking the servlet and setting CORS headers. Filters and
 * servlets are the instances held in the local service info map. Each filter's init runs once per
 * service name for the life of the process, tracked in initFilters. doFilter tells the caller
 * whether the chain reached its end, and doServlet returns the servlet's output bytes.
 */
package com.dranenex.http.utils;

import com.dranenex.http.common.HTTPParam;
import com.dranenex.http.common.HttpData;
import com.dranenex.http.core.NettyRequest;
import com.dranenex.http.filter.HttpFilterConfig;
import com.dranenex.http.servlet.NettyServletRequest;
import com.dranenex.http.service.HttpService;
import com.dranenex.http.servlet.NettyServletResponse;
import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.reflect.meta.ClassMeta;
import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.node.Node;
import com.dranenex.rpc.node.ServerInfo;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.CharsetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * servlet及过滤器调用工具
 */
public class CallUtls {

	//已初始化的过滤器
	private static Set<String> initFilters = ConcurrentHashMap.newKeySet();

	/**
	 * 配置了静态资源后缀，且路径以其中之一结尾
	 */
	public static boolean isStaticResource(NettyRequest request) {
		// A null suffix set means no static resources; matching uses the decoded path and is
		// case-sensitive, so ".css" matches /a/b.css but not /a/b.CSS.
		Set<String> suffixes = HTTPParam.getStaticResourceType();
		if (suffixes == null) {
			return false;
		}
		String path = request.getPath();
		for (String suffix : suffixes) {
			if (path.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 路径的第一段，不含查询参数及;部分，如 /demo/login;JSESSIONID=x?a=1 为 demo
	 */
	public static String getServletName(String path) {
		String name = path;
		for (String end : new String[] { "?", ";" }) {
			if (name.contains(end)) {
				name = name.substring(0, name.indexOf(end));
			}
		}
		// Only one leading slash is removed, and a name with no further slash is returned whole,
		// e.g. /demo gives demo and / gives an empty string.
		name = name.startsWith("/") ? name.substring(1) : name;
		return name.contains("/") ? name.substring(0, name.indexOf('/')) : name;
	}

	/**
	 * /st/{servlet}/{operServiceId}/{operMethodId}：两个id放入请求参数，返回servlet名称
	 */
	public static String getPathServletName(String path, NettyRequest request) {
		// The configured prefix is cut off, then anything from '?' or ';', then the rest is split;
		// if the prefix were /st/, /st/demo/s1/m2?x=1 would give servlet demo, service id s1 and
		// method id m2, overwriting any parameters of those names.
		String[] parts = getServletPath(path.substring(HttpData.SERVLET_PATH.length())).split("/");
		if (parts.length > 1) {
			request.getParameters().put(HttpData.OPER_SERVICE_ID, parts[1]);
		}
		if (parts.length > 2) {
			request.getParameters().put(HttpData.OPER_METHOD_ID, parts[2]);
		}
		return parts[0];
	}

	private static String getServletPath(String path) {
		int end = path.length();
		// Cuts at whichever of '?' or ';' comes first.
		for (char c : new char[] { '?', ';' }) {
			if (path.indexOf(c) >= 0) {
				end = Math.min(end, path.indexOf(c));
			}
		}
		return path.substring(0, end);
	}

	/**
	 * 本节点注册了该servlet时返回本节点，否则返回注册了它的集群节点，都没有时返回null
	 */
	public static ServerInfo isServletCall(String servletName) {
		// The local node is checked first, so a local registration wins; among cluster servers,
		// map iteration order decides.
		if (isServlet(Node.getServerInfo().getServiceInfoMap(), servletName)) {
			return Node.getServerInfo();
		}
		for (ServerInfo server : ClusterManager.getServerInfos().values()) {
			if (isServlet(server.getServiceInfoMap(), servletName)) {
				return server;
			}
		}
		return null;
	}

	private static boolean isServlet(Map<String, ClassMeta> metas, String servletName) {
		ClassMeta meta = metas == null ? null : metas.get(servletName);
		// The name must map to a ClassMeta flagged as a servlet; a null map counts as no
		// registration.
		return meta != null && meta.isServlet();
	}

	/**
	 * 依次执行本节点注册的过滤器，执行到过滤链末端时返回true
	 */
	public static boolean doFilter(String path, NettyServletRequest request, NettyServletResponse response) {
		// The filter list is rebuilt on every call from the local service map, in its iteration
		// order.
		final List<Filter> filters = new ArrayList<Filter>();
		try {
			for (ClassMeta meta : Node.getServerInfo().getServiceInfoMap().values()) {
				if (meta.getInstance() instanceof Filter) {
					Filter filter = (Filter) meta.getInstance();
					// add returns true only the first time per service name, and the concurrent
					// set keeps that so across threads.
					if (initFilters.add(meta.getServiceName())) {
						filter.init(new HttpFilterConfig(meta.getServiceName()));
					}
					filters.add(filter);
				}
			}
			// The array lets the anonymous chain report back; each doFilter call advances the
			// index, so with two filters that both call the chain the end is reached and true is
			// returned, while a first filter that does not call it leaves false.
			final boolean[] reached = { false };
			new FilterChain() {
				private int index = 0;

				@Override
				public void doFilter(ServletRequest req, ServletResponse resp) throws java.io.IOException, javax.servlet.ServletException {
					if (index < filters.size()) {
						filters.get(index++).doFilter(req, resp, this);
					} else {
						reached[0] = true;
					}
				}
			}.doFilter(request, response);
			if (!reached[0]) {
				//过滤器直接返回时，输出其写入的内容
				HttpService.setContent(response.getNettyResponse(), response.getContent());
			}
			return reached[0];
		} catch (Exception e) {
			Print.error(HttpData.HTTP_MODE_SERVLET + " 过滤器执行失败 " + path + " " + e);
			e.printStackTrace();
			// Any exception from init or a filter is logged and counts as not reaching the end.
			return false;
		}
	}

	/**
	 * 调用servlet：有operId参数时调用该名称的方法(request, response)，否则调用service；返回响应内容，
	 * 请求被转发(响应已替换)时返回null
	 */
	public static byte[] doServlet(String servletName, NettyServletRequest request, NettyServletResponse response) {
		String nettyId = request.getHeader("Nettyid");
		if (nettyId != null) {
			// The Nettyid request header, when present, is echoed on the response.
			response.setHeader("Nettyid", nettyId);
		}
		// Requires servletName to be registered on this node.
		Object servlet = Node.getServerInfo().getServiceInfoMap().get(servletName).getInstance();
		String methodName = request.getParameter(HttpParamUtils.ServletMethodNameParam);
		FullHttpResponse nettyResponse = response.getNettyResponse();
		try {
			// Without the method parameter the Servlet's service runs; with it, a public method of
			// that name taking (HttpServletRequest, HttpServletResponse) is invoked, e.g. login
			// calls login(request, response).
			if (methodName == null) {
				((Servlet) servlet).service(request, response);
			} else {
				servlet.getClass().getMethod(methodName, HttpServletRequest.class, HttpServletResponse.class)
						.invoke(servlet, request, response);
			}
		} catch (Exception e) {
			Print.error(HttpData.HTTP_MODE_SERVLET + " " + servletName + " 调用失败 " + e);
			e.printStackTrace();
			// Failures from lookup or invocation set status 500 on the current Netty response and
			// return the exception text as the body.
			response.getNettyResponse().setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
			return String.valueOf(e).getBytes(CharsetUtil.UTF_8);
		}
		// A replaced response is detected by identity comparison with the Netty response captured
		// before the call.
		return response.getNettyResponse() == nettyResponse ? response.getContent() : null;
	}

	/**
	 * 跨域响应头
	 */
	public static void setServletResponseHeaders(HttpHeaders headers) {
		// The allowed origin comes from configuration, with credentials allowed and preflight
		// results cached for 3600 seconds.
		headers.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, HTTPParam.getServletAllowOrigin());
		headers.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS, "POST,GET,OPTIONS,DELETE");
		headers.set(HttpHeaderNames.ACCESS_CONTROL_MAX_AGE, "3600");
		headers.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS, "Origin, X-Requested-With, Content-Type, Accept");
		headers.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_CREDENTIALS, "true");
	}
}
