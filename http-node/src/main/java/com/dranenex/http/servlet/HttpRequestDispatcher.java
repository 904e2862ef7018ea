/*
 * Servlet RequestDispatcher that reruns routing for a fixed target URL on Netty-backed requests.
 * forward and include both cast to the Netty wrapper types and call handle. handle rewrites the
 * request URL in place and then serves a static file through the file service, runs the servlet
 * locally, or routes the request to the cluster. For static and cluster results, the produced
 * FullHttpResponse replaces the one held by the servlet response.
 */
package com.dranenex.http.servlet;

import com.dranenex.http.common.HTTPParam;
import com.dranenex.http.core.HttpServerHandler;
import com.dranenex.http.core.NettyRequest;
import com.dranenex.http.service.HttpService;
import com.dranenex.http.utils.CallUtls;
import com.dranenex.http.utils.HttpParamUtils;
import com.dranenex.rpc.node.Node;
import com.dranenex.rpc.node.ServerInfo;

import io.netty.handler.codec.http.FullHttpResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class HttpRequestDispatcher  implements RequestDispatcher {
  
	private String requestUrl;
	
	public HttpRequestDispatcher(String requestUrl) {
		super();
		this.requestUrl = requestUrl;
	}
	@Override
	public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		// These casts throw ClassCastException for request or response types other than the Netty
		// wrappers.
		NettyServletRequest nettyServletRequest = (NettyServletRequest) request;
		NettyServletResponse nettyServletResponse = (NettyServletResponse) response;
		handle(nettyServletRequest, nettyServletResponse);
	}
	@Override
	public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		// include does exactly what forward does here.
		NettyServletRequest nettyServletRequest = (NettyServletRequest) request;
		NettyServletResponse nettyServletResponse = (NettyServletResponse) response;
		handle(nettyServletRequest, nettyServletResponse);
	}

	private void handle(NettyServletRequest nettyServletRequest, NettyServletResponse nettyServletResponse) {
		NettyRequest nettyRequest = nettyServletRequest.getNettyRequest();
		// The URL is replaced before the checks below, so they see the dispatch target rather than
		// the original URL, which is lost afterwards.
		nettyRequest.setRequestUrl(requestUrl);
		if (CallUtls.isStaticResource(nettyRequest)) {
			HttpService fileService = HttpService.get(HttpService.FILE_SERVICE_ID);
			FullHttpResponse response = fileService.handlerRequest(nettyRequest);
            nettyServletResponse.setNettyResponse(response);
            return;
		} 
		final String servletName = CallUtls.getServletName(requestUrl);
		//判断是本地还是远程接口
		final ServerInfo serverInfo = CallUtls.isServletCall(servletName);
		
        // Headers go onto the response currently held; the cluster branches below then replace
        // that response object.
        CallUtls.setServletResponseHeaders(nettyServletResponse.getNettyResponse().headers());
                
		// This is an identity comparison: local handling happens only when the lookup returns the
		// very object Node.getServerInfo() holds.
		if (serverInfo == Node.getServerInfo()) {
			// Without static resource types, the servlet map acts as an allow-list. A missing map,
			// an unlisted servlet, or a non-empty method list lacking the requested method routes
			// to the cluster. For example, list ["query"] with method "save" is routed, while an
			// empty list allows every method.
			if(HTTPParam.getStaticResourceType() == null || HTTPParam.getStaticResourceType().isEmpty()) {
				Map<String, List<String>> map = HTTPParam.getServletMap();
				if (map != null) {
					List<String> list = map.get(servletName);
					String methodName = nettyServletRequest.getParameter(HttpParamUtils.ServletMethodNameParam);
					if (list == null || (!list.isEmpty() && !list.contains(methodName))) {
						FullHttpResponse response = HttpServerHandler.routeClusterResponse(null, nettyRequest, nettyServletResponse);
						nettyServletResponse.setNettyResponse(response);
						return ;
					}
				} else {
					FullHttpResponse response = HttpServerHandler.routeClusterResponse(null, nettyRequest, nettyServletResponse);
					nettyServletResponse.setNettyResponse(response);
					return ;
				}
				
			}
			CallUtls.doServlet(servletName, nettyServletRequest , nettyServletResponse);
		} else {
			FullHttpResponse response = HttpServerHandler.routeClusterResponse(null, nettyRequest, nettyServletResponse);
			nettyServletResponse.setNettyResponse(response);
		} 
	}
	
}
