/*
 * Receives aggregated HTTP responses on a client connection and hands each one to the caller
 * waiting for it. The Nettyid header selects the future that HttpClient stored when sending. That
 * future is removed from the shared map and given the response. A response with no matching future
 * is released here instead.
 */
package com.dranenex.http.core;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.rpc.utils.RpcFuture;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.ReferenceCountUtil;

public class HttpClientHandler extends ChannelInboundHandlerAdapter{

    private HttpClient httpClientImpl;


    public HttpClientHandler(HttpClient httpClientImpl) {
        this.httpClientImpl = httpClientImpl;
    }
    


    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof FullHttpResponse) {

            FullHttpResponse response = (FullHttpResponse) msg;
            
            String id = response.headers().get("Nettyid");
            
            Print.warn("【http】【http路由】 接收到的返回消息,Id: "+id);
            RpcFuture<FullHttpResponse> future  = httpClientImpl.removeHttpMapValue(id);
            
            // Null when the id is unknown or already removed, e.g. after a timeout; the response
            // is then released.
            if(future != null){
            	Print.warn("【http】【http路由】 设置返回结果");
            	// The response passes to the future, so it is not released here.
            	future.setResponse(response);
            } else {
            	ReferenceCountUtil.release(response);
            }
            
        } else {
        	// Other message types are only logged and are not passed further down the pipeline.
        	Print.error("【http】 未识别的请求 :"+msg);
        }
  
    }
}
