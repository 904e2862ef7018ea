/*
 * Receives HTTP requests from a Netty pipeline and answers each one on a worker task submitted to
 * HttpServerManager rather than on the I/O thread. Each request is first parsed into a
 * NettyRequest (URL session id, client IP), then matched by path substring against an ignore list,
 * static resources, the named table, transmit and platform services, and finally servlets. A
 * servlet runs locally when its ServerInfo is this node's; otherwise the request goes to a cluster
 * node chosen by HttpRouteFactory. Every path ends in respondResponse, which adds the session
 * cookie, length and connection headers, writes the reply and frees the request and POST decoder.
 */
package com.dranenex.http.core;

import com.dranenex.http.common.HTTPParam;
import com.dranenex.http.common.HttpData;
import com.dranenex.http.common.HttpResultCode;
import com.dranenex.http.route.HttpRoute;
import com.dranenex.http.route.HttpRouteFactory;
import com.dranenex.http.service.HttpService;
import com.dranenex.http.servlet.NettyServletRequest;
import com.dranenex.http.servlet.NettyServletResponse;
import com.dranenex.http.session.HttpSessionManager;
import com.dranenex.http.session.NettyHttpSession;
import com.dranenex.http.utils.CallUtls;
import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.node.Node;
import com.dranenex.rpc.node.ServerInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpServerHandler extends ChannelInboundHandlerAdapter {

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// The whole handling runs on the submitted task, so the request stays unreleased until
		// respondResponse or the invalid-message branch frees it.
		HttpServerManager.submit(new Runnable() {
			@Override
			public void run() {
				// Anything that is not an aggregated FullHttpRequest gets a 400 reply, the channel
				// is closed after the write, and the message is released here because no later
				// step will see it.
				if (!(msg instanceof FullHttpRequest)){//处理非法请求
	            	FullHttpResponse httpResponse =new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST,
		            		Unpooled.copiedBuffer(HttpResultCode.HTTP_BAD_REQUEST.getMessage(), CharsetUtil.UTF_8));
	            	ctx.writeAndFlush(httpResponse).addListener(ChannelFutureListener.CLOSE);
	            	ReferenceCountUtil.release(msg);
		            return;
		        }
		        
	        	FullHttpRequest httpRequest = (FullHttpRequest) msg;
	        	//解析请求地址中的sessionId及客户端IP
	        	NettyRequest parseRequest = parseHttpRequest(httpRequest,ctx);
	        	String path = parseRequest.getRequestUrl();
	        	//例如这个请求是忽略的：http://127.0.0.1:8510/detail/1.7
	        	//http://127.0.0.1:8510/detail/src-css/1.7.2/chosen/css/chosen.css
	        	List<String> ingoreList = HTTPParam.getHttpRequestIngore();
	        	if(null != ingoreList){
		        	for (String ingore : ingoreList) {
		        		// Matching is by substring anywhere in the path, so an entry such as "1.7"
		        		// also matches any longer path containing it.
		        		if (path.contains(ingore)) {
		        			// Every ignored path is answered with an empty 200 body built on the
		        			// same shared zero-length buffer, with Content-Length forced to 0.
		        			FullHttpResponse httpResponse =new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, ingoreBuf);
		        			HttpUtil.setContentLength(httpResponse, 0);
		        			respondResponse(ctx, parseRequest, null, httpResponse, true);
		        			return;
		        		}
					}
		        }
	        	boolean isStaticResource = CallUtls.isStaticResource(parseRequest);
	        	if (isStaticResource) {
        			Print.info("【http】【HTML处理】 "+path);
		        	HttpService fileService = HttpService.get(HttpService.FILE_SERVICE_ID);
		        	FullHttpResponse fullHttpResponse = fileService.handlerRequest(parseRequest);
		        	respondResponse(ctx, parseRequest, null, fullHttpResponse, true);
		        	return;
				}
	        	// The service branches are tried in this order and the first path substring that
	        	// matches wins, so a path containing two service ids goes to the earlier one.
	        	if(path.contains(HttpService.HTTP_TABLE_QUERY_SERVICE_ID)){
	        		Print.info("【http】【表服务处理】 "+path);
	        		HttpService tableService = HttpService.get(HttpService.HTTP_TABLE_QUERY_SERVICE_ID);
	        		FullHttpResponse response = tableService.handlerRequest(parseRequest);
	        		respondResponse(ctx, parseRequest, null, response, true);
	        		return;
	        	}else if(path.contains(HttpService.HTTP_TABLE_UPDATE_SERVICE_ID)){
	        		Print.info("【http】【更新表服务处理】 "+path);
	        		HttpService tableService = HttpService.get(HttpService.HTTP_TABLE_UPDATE_SERVICE_ID);
	        		FullHttpResponse response = tableService.handlerRequest(parseRequest);
	        		respondResponse(ctx, parseRequest, null, response, true);
	        		return;
	        	}else if(path.contains(HttpService.HTTP_TABLE_INSERT_SERVICE_ID)){
	        		Print.info("【http】【插入表服务处理】 "+path);
	        		HttpService tableService = HttpService.get(HttpService.HTTP_TABLE_INSERT_SERVICE_ID);
	        		FullHttpResponse response = tableService.handlerRequest(parseRequest);
	        		respondResponse(ctx, parseRequest, null, response, true);
	        		return;
	        	}else if(path.contains(HttpService.TABLE_ENCRYPT_SERVICE_ID)){
	        		Print.info("【http】【表服务处理】 "+path);
	        		HttpService tableService = HttpService.get(HttpService.TABLE_ENCRYPT_SERVICE_ID);
	        		FullHttpResponse response = tableService.handlerRequest(parseRequest);
	        		respondResponse(ctx, parseRequest, null, response, true);
	        		return;
	        	}else if(path.contains(HttpService.TRANSMIT_ID)){//单一请求转发处理
	        		Print.info("【http】【转发处理】 "+path);
	        		
	        		// Only the transmit service gets its parameters parsed before dispatch; the
	        		// other service branches receive the NettyRequest without parameters or a
	        		// session id.
	        		parseHttpParam(httpRequest,path,parseRequest);//解析请求参数;

	        		HttpService tableService = HttpService.get(HttpService.TRANSMIT_ID);
	        		FullHttpResponse response = tableService.handlerRequest(parseRequest);
	        		respondResponse(ctx, parseRequest, null, response, true);
	        		return;
	        	}else if(path.indexOf("myqdpServerHttp")>=0){
	        		Print.info("【http】【开发平台http请求处理】 "+path);
	        		HttpService tableService = HttpService.get("myqdpServerHttp");
	        		FullHttpResponse response = tableService.handlerRequest(parseRequest);
	        		respondResponse(ctx, parseRequest, null, response, true);
	        		return;
	        	}
	        	// Parameters and session are resolved only for requests that fall through to
	        	// servlet handling; the cookie step runs second and overwrites any session id
	        	// taken from the URL.
	        	parseHttpParam(httpRequest,path,parseRequest);//解析请求参数;
	        	parseHttpCookie2SessionId(httpRequest, path, parseRequest);

	        	
	        	//servlet处理
	        	
	        	String servletName = "";
	        	// Paths starting with HttpData.SERVLET_PATH use the RPC-style name lookup, which
	        	// also receives the request; all others derive the name from the path alone.
	        	if(path.indexOf(HttpData.SERVLET_PATH) == 0){//处理rpc信息的servlet获取
        			servletName = CallUtls.getPathServletName(path,parseRequest);
	        	}else{
	        		servletName = CallUtls.getServletName(path);
	        	}
        		//檫看是集群还是本地运行的servlet，如果是集群则只做http转发规则
	        	ServerInfo serverInfo = null;
	        	boolean isServletCallFlag = false;
	        	// Static resources have already returned above, so this branch is taken by every
	        	// request that reaches it and the flag is set before the lookup result is checked.
	        	if(!isStaticResource){// 是否Servlet调用
        			System.err.println(servletName);
        			serverInfo = CallUtls.isServletCall(servletName);
        			System.err.println(serverInfo);
        			isServletCallFlag = true;
        			// A servlet name with no known ServerInfo is handed to the HTTP RPC service
        			// instead of a servlet.
        			if(serverInfo == null){//处理Http方式RPC请求
		        		Print.info("【http】【HTTP请求RPC处理】 "+path);
		        		HttpService rpcService = HttpService.get(HttpService.HTTP_RPC_SERVICE_PATH);
		        		FullHttpResponse response = rpcService.handlerRequest(parseRequest);
		        		respondResponse(ctx, parseRequest, null, response, true);
		        		return;
		        	}
				}

	        	
	        	//本地请求servlet处理
	        	
	        		Print.info("【http】【SERVLET请求本地处理】 "+path);

	        		NettyServletRequest nettyServletRequest = new NettyServletRequest(parseRequest,httpRequest);

	        		// The servlet response starts as 200 and collects status and headers that
	        		// respondResponse later copies onto the outgoing response.
	        		NettyServletResponse nettyServletResponse = new NettyServletResponse(HttpVersion.HTTP_1_0, HttpResponseStatus.OK);

	        		boolean filter = CallUtls.doFilter(path, nettyServletRequest, nettyServletResponse);
	        		
	        		// When the filter chain rejects the request, whatever the filters wrote into
	        		// the servlet response is sent back and the servlet is not run.
	        		if(!filter){//过滤未通过则直接返回
	        			synSession(httpRequest, parseRequest);
	        			respondResponse(ctx, parseRequest, nettyServletResponse, nettyServletResponse.getNettyResponse(), true);
	        			return;
	        		}
            		
            		
	        		if (!isServletCallFlag) {
	        			serverInfo = CallUtls.isServletCall(servletName);
					}
	        		// Default response headers are applied before the servlet runs, so headers the
	        		// servlet sets can still replace them.
	        		CallUtls.setServletResponseHeaders(nettyServletResponse.getNettyResponse().headers());//设置响应头

	        		
	        		

	        		// Compares by reference with this node's ServerInfo: only that exact object
	        		// means "run locally"; any other server causes forwarding.
	        		if(serverInfo == Node.getServerInfo()){//是servlet请求数据，则直接本地调用servlet接口，在转发节点上进行
		        		
	        			byte[] result = CallUtls.doServlet(servletName, nettyServletRequest, nettyServletResponse);


		        		FullHttpResponse nettyResp = nettyServletResponse.getNettyResponse();
		        		//修改body数据
		        		if(result != null){//设置返回数据
		        			HttpService.setContent(nettyResp, result);
		        			nettyResp.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=" + nettyServletResponse.getCharacterEncoding());
		        		}
		        		synSession(httpRequest, parseRequest);
		        		respondResponse(ctx, parseRequest, nettyServletResponse, nettyServletResponse.getNettyResponse(), true);
		        	}else{//如果是本地没有的servletName调用，转发后端的服务器
		        		synSession(httpRequest, parseRequest);
		        		// Session is synced before forwarding so the target node can see this
		        		// node's session attributes.
		        		routeCluster(ctx, parseRequest, nettyServletResponse);
		        	}
	        	
		        
			}
		});
	}

	/**
	 * Forwards and replies in one step; isRelease is false, so the incoming request is not
	 * released here after being handed to the HTTP client.
	 */
	public static void routeCluster (ChannelHandlerContext ctx, NettyRequest parseRequest, NettyServletResponse nettyServletResponse) {
		FullHttpResponse fullHttpResponse = routeClusterResponse(ctx,parseRequest,nettyServletResponse);
		respondResponse(ctx, parseRequest, null, fullHttpResponse, false);
	}
	
	/**
	 * Returns a reply without writing it: a 200 with a fixed message when no route exists, the
	 * remote node's response on success, or a 200 carrying the CustomException message when
	 * forwarding fails.
	 */
	public static FullHttpResponse routeClusterResponse (ChannelHandlerContext ctx, NettyRequest parseRequest, NettyServletResponse nettyServletResponse) {
		FullHttpResponse fullHttpResponse = null;
		//集群请求
		ServerInfo routeServerInfo = HttpRouteFactory.route().route(parseRequest);
		if(routeServerInfo == null){//没有可处理的http服务器
        	fullHttpResponse =new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
            		Unpooled.copiedBuffer("{'a':'没有http服务器处理'}", CharsetUtil.UTF_8));
            return fullHttpResponse;
        }
		try {
			// Forwards the original request to the chosen host on the HTTP port that
			// HttpSessionManager maps to that server's address.
			fullHttpResponse = new HttpClient().sendHttpRequest(parseRequest.getFullHttpRequest(), 
					routeServerInfo.getHost()+":"+HttpSessionManager.getHttpPort(routeServerInfo.getAddress()));
		} catch (CustomException e) {
			e.printStackTrace();
			fullHttpResponse =new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
            		Unpooled.copiedBuffer(e.getMessage(), CharsetUtil.UTF_8));
		}
		return fullHttpResponse;
	} 
	
	
	
	/**把本机的session同步到集群，如果需要的话
	 * @param fullHttpRequest
	 * @param nettyRequest
	 */
	private void synSession(FullHttpRequest fullHttpRequest,NettyRequest nettyRequest){
		// A request with no session id, such as one from the early service branches, has nothing
		// to sync.
		String sessionId = nettyRequest.getSessionId();
		if (sessionId == null) {
			return;
		}
		NettyHttpSession nettyHttpSession = HttpSessionManager.getHttpSession(sessionId);
		// Syncs at most once per session while its sync flag is set and it holds attributes; the
		// flag is cleared first, so later requests skip the sync even if the route is null.
		if (nettyHttpSession.isSyns() && !nettyHttpSession.isAttributesempty()) {
			nettyHttpSession.setSyns(false);//同步过一次就可以了
			HttpRoute route = HttpRouteFactory.route();
			if(route != null)
			route.syncSession(nettyRequest);
		}
	}
	
	/**
	 * Common exit for every reply: session cookie, servlet overrides, server and length headers,
	 * connection handling, then cleanup of the request and decoder.
	 */
	private static void respondResponse(ChannelHandlerContext ctx, NettyRequest nettyRequest, NettyServletResponse nettyServletResponse, FullHttpResponse fullHttpResponse, boolean isRelease){
		FullHttpRequest fullHttpRequest = nettyRequest.getFullHttpRequest();
		HttpHeaders responseHeader = fullHttpResponse.headers();
		// Set-Cookie is sent only when parseHttpCookie2SessionId created a new session for this
		// request.
		if (nettyRequest.isFirstSession()) {//输出cookie
			String sessionId = nettyRequest.getSessionId();
			if (sessionId != null) {
				String encodedCookie = ServerCookieEncoder.STRICT.encode("JSESSIONID",sessionId);
				responseHeader.set(HttpHeaderNames.SET_COOKIE, encodedCookie);
			}
    	}
		// Servlet status and headers are applied before the length and connection headers, so
		// those two always end up with the values set below.
		respondResponse(ctx, nettyServletResponse, fullHttpResponse);

		
    	Print.info("【http】--------【"+fullHttpRequest.uri()+"】"+" 处理完毕------------- ");
    	responseHeader.set(HttpHeaderNames.SERVER, "netty-http1.0.0");
    	// Only fills in the length when none is present; the ignored-path reply already set 0 and
    	// keeps it.
    	if (!HttpUtil.isContentLengthSet(fullHttpResponse)) {//没有设置长度时按内容设置，否则keep-alive的客户端会一直等待
    		HttpUtil.setContentLength(fullHttpResponse, fullHttpResponse.content().readableBytes());
    	}
    	// Keep-alive requests leave the channel open with a 60-second hint; all others get
    	// Connection: close and the channel is closed once the write completes.
    	boolean isKeepAlive = HttpUtil.isKeepAlive(fullHttpRequest);
    	if(isKeepAlive){//keep-alive 的链接
    		responseHeader.set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
    		responseHeader.set(HttpHeaderNames.KEEP_ALIVE, "60");
    		ctx.writeAndFlush(fullHttpResponse);
    	}else{//短链接
    		responseHeader.set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
    		ctx.writeAndFlush(fullHttpResponse).addListener(ChannelFutureListener.CLOSE);
    	}
		if (isRelease) {
			ReferenceCountUtil.release(fullHttpRequest);
		}
		// The POST decoder exists only when parseHttpParam decoded a POST body and is destroyed
		// after the reply has been written.
		if (nettyRequest.getPostDecoder() != null) {
			nettyRequest.getPostDecoder().destroy();
		}
	}
	/**响应如果是servlet则需要对servlet响应进行添加或者覆盖处理
	 * @param ctx
	 * @param nettyServletResponse
	 * @param fullHttpResponse
	 */
	private static void respondResponse(ChannelHandlerContext ctx, NettyServletResponse nettyServletResponse, HttpResponse fullHttpResponse){
		if (nettyServletResponse != null) {
			int status = nettyServletResponse.getStatus();
			// Of the servlet's status codes only 302 is copied; any other status leaves the
			// response's own status unchanged.
			if (status == HttpResponseStatus.FOUND.code()) {
				fullHttpResponse.setStatus(HttpResponseStatus.FOUND);
			}
			Map<String, String> headers = nettyServletResponse.getHeaders();
			// Each servlet header overwrites any header of the same name already on the response.
			for (String name : headers.keySet()){
				fullHttpResponse.headers().set(name, headers.get(name));
			}
		}
	}
	/**
	 * 解析请求地址中的sessionId及客户端IP
	 * 
	 * @param fullHttpRequest
	 * @param ctx
	 */
	private NettyRequest parseHttpRequest(FullHttpRequest fullHttpRequest,ChannelHandlerContext ctx){
		String url = fullHttpRequest.uri();
		NettyRequest nettyRequest = new NettyRequest(fullHttpRequest);
		/*前端request:http://127.0.0.1:8080/demo/login;JSESSIONID=xxx
		 *后端request:http://127.0.0.1:8080/demo/login
		 */
		String match = ";JSESSIONID=";
		
		// Example: "/demo/login;JSESSIONID=abc;x=1" gives session id "abc" and URL
		// "/demo/login;x=1"; with no later ';' the rest of the URL becomes the id and nothing
		// follows it.
		int semicolon = url.indexOf(match);
		if (semicolon >= 0) {//有sessionID
			String rest = url.substring(semicolon + match.length());
			int semicolon2 = rest.indexOf(';');
			String sessionId;
			if (semicolon2 >= 0) {
				sessionId = rest.substring(0, semicolon2);
				rest = rest.substring(semicolon2);
			}else{
				sessionId = rest;
				rest = "";
			}
			url = url.substring(0, semicolon)+rest;
			nettyRequest.setRequestUrl(url);
			nettyRequest.setSessionId(sessionId);
		}
	    
		// The X-Forwarded-For value is stored exactly as received; only when the header is absent
		// is the socket's remote address used.
		String clientIP = fullHttpRequest.headers().get("X-Forwarded-For"); 
	    if(clientIP == null){  
	        InetSocketAddress insocket = (InetSocketAddress)ctx.channel().remoteAddress();  
	        clientIP = insocket.getAddress().getHostAddress();
	    }
	    nettyRequest.setIp(clientIP);
	    return nettyRequest;
	}
	
	private void parseHttpParam(FullHttpRequest httpRequest,String path,NettyRequest nettyRequest){
		HttpMethod method = httpRequest.method();
		Map<String,String> parmMap = new HashMap<String, String>();
		if(HttpMethod.GET == method) {
			// Decodes the path (query included); when a key repeats only the first value is kept,
			// e.g. "?a=1&a=2" gives a=1.
			QueryStringDecoder queryDecoder = new QueryStringDecoder(path);
	        Map<String, List<String>> uriAttributes = queryDecoder.parameters(); 
	        System.err.println("uriAttributes=>"+uriAttributes);
	        for (Map.Entry<String, List<String>> attr : uriAttributes.entrySet()) {         
	        	parmMap.put(attr.getKey(), attr.getValue().get(0));
	        }         
	    } else if(HttpMethod.POST == method){
	    	HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(httpRequest);
	    	// The decoder is kept on the request so respondResponse can destroy it after the
	    	// reply.
	    	nettyRequest.setPostDecoder(decoder);
	    	// Reading the body moves the content's reader index; marking here and resetting at the
	    	// end leaves the body readable again for the servlet or for forwarding.
	    	httpRequest.content().markReaderIndex();
	    	decoder.offer(httpRequest);
	    	//顺序获得 form表单提交的内容
	    	List<InterfaceHttpData> parmList = decoder.getBodyHttpDatas();
	    	// File parts go to the request's file map and other parts into the parameter map; a
	    	// part whose value cannot be read is logged and left out.
	    	for (InterfaceHttpData parm : parmList) {
	    		//参数是文件流
	    		if(parm.getHttpDataType() == InterfaceHttpData.HttpDataType.FileUpload){
	    			FileUpload fileUpload = (FileUpload) parm;
	    			nettyRequest.getFileParameters().put(parm.getName(), fileUpload);
	    		}else{
	    			Attribute data = (Attribute) parm;
		    		try {
		    			parmMap.put(data.getName(), data.getValue());
					} catch (IOException e) {
						e.printStackTrace();
					}
	    		}
	    	}
	    	httpRequest.content().resetReaderIndex();
	    }
		
		// Methods other than GET and POST end up with an empty parameter map.
		nettyRequest.setParameters(parmMap);
	}
	
	/**
	 * Takes the first line of the part's text and returns what lies between the last '=' plus two
	 * characters and the last double quote, e.g. filename="a.txt" gives a.txt.
	 */
	private String getUploadFileName(InterfaceHttpData data){
		String content = data.toString();
		String temp = content.substring(0, content.indexOf("\n"));
		content = temp.substring(temp.lastIndexOf("=")+2, temp.lastIndexOf("\""));
		return content;
		
	}
	
	private void parseHttpCookie2SessionId(FullHttpRequest httpRequest,String path,NettyRequest nettyRequest){
		String sessionId = getJsessionId(httpRequest);
		// A missing cookie or a JSESSIONID the session manager does not know both lead to a new
		// session and the first-session flag, which makes respondResponse emit Set-Cookie.
		if (sessionId == null) {//没有session 就生成一个到cookie
			NettyHttpSession httpSession = HttpSessionManager.buildSession();
			sessionId = httpSession.getId();
			Print.info("【http】【"+path+"】【sesion管理】第一次会话建立session :"+sessionId);
			nettyRequest.setFirstSession(true);
		}else{
			Print.info("【http】【"+path+"】【sesion管理】已经有了session :"+sessionId);
		}
		nettyRequest.setSessionId(sessionId);
	}
	
	private String getJsessionId(FullHttpRequest httpRequest){
		String cookieStr = httpRequest.headers().get("Cookie");
		// An absent or empty Cookie header is treated as no session without decoding.
		if(cookieStr == null || "".equals(cookieStr))return null;
		Set<Cookie> cookies = ServerCookieDecoder.STRICT.decode(cookieStr);
		Iterator<Cookie> iterator = cookies.iterator(); 
		while (iterator.hasNext()) {
			Cookie cookie = iterator.next();
			// Returns the first JSESSIONID cookie whose value the session manager recognises;
			// unknown ids are skipped, and other matching cookies are still checked.
			if(cookie.name().equals("JSESSIONID") && HttpSessionManager.isHasJsessionId(cookie.value())){
				return cookie.value();
			}
		} 
		return null;
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// Only prints the stack trace; the exception is not passed down the pipeline and the
		// channel is not closed.
		cause.printStackTrace();
	}
	
	/**
	 * Zero-length buffer shared by all ignored-path responses.
	 */
	private static ByteBuf ingoreBuf = null;
	static{
		ingoreBuf = Unpooled.copiedBuffer(new byte[0]);
	}
	
}
