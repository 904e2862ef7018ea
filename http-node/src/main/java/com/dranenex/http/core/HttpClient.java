/*
 * Sends HTTP requests over cached Netty channels and waits for the matching response.
 * sendHttpRequest tags each request with a fresh id in the Nettyid header and stores an RpcFuture
 * under that id in a static map. It then calls send, which gets a channel for the "host:port"
 * address through getChannel. HttpClientHandler is created per connection with this client and
 * reads the id back from the response header. It removes the future from the map by that id and
 * completes it. Connections are cached per address and created under a lock, so concurrent callers
 * share one connection.
 */
package com.dranenex.http.core;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.core.SystemCodeManager;
import com.dranenex.rpc.utils.ChannelWrapper;
import com.dranenex.rpc.utils.RpcFuture;
import com.dranenex.rpc.utils.RpcUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpResponseDecoder;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * http 客户端
 */
public class HttpClient {
	
    /**
     * Pending requests keyed by Nettyid. The map is static, so it is shared by all instances;
     * entries leave it when the handler takes them or when sendHttpRequest drops them after a
     * failed send or empty result.
     */
    private static Map<String, RpcFuture<FullHttpResponse>> httpSyncMap = new ConcurrentHashMap<String, RpcFuture<FullHttpResponse>>();
    /**
     * One worker pool of twice the processor count, shared by every connection; the true flag
     * makes its threads daemons.
     */
    private static EventLoopGroup group = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors() * 2 ,
            new DefaultThreadFactory("NettyHttpClientWorker", true));
	/**
	 * One cached connection per address string; new entries are created only while
	 * lockChannelTables is held.
	 */
	private ConcurrentHashMap<String, ChannelWrapper> channelTables = new ConcurrentHashMap<String, ChannelWrapper>();
	private final Lock lockChannelTables = new ReentrantLock();
	
	/**
	 * 发送netty http请求
	 * @param  request netty http 请求体
	 * @param  addr 链接地址 
	 * @return netty http 响应
	 * @throws CustomException 发送失败或超时
	 */
	public FullHttpResponse sendHttpRequest(final FullHttpRequest request, final String addr) throws CustomException{

        boolean success = false;
        String id = RpcUtils.buildId();
        // The id must be set before sending, because the handler matches the response by reading
        // this same header back.
        request.headers().set("Nettyid", id);
        Print.warn("【http】【http路由】 设置id : "+id);
		// Wait limit given to the future, also passed to the timeout report.
		long timeOut = 20000 ;
		RpcFuture<FullHttpResponse> future = new RpcFuture<FullHttpResponse>(id, timeOut);
		// Registered before sending, so a quick response cannot arrive before its future is in the
		// map.
		httpSyncMap.put(id, future);
        try {
            success = this.send(request, addr);
        } finally {
            // A request that was not sent gets no response, so its future is dropped.
            if (!success) {
                httpSyncMap.remove(id);
            }
        }
        
        if (!success) {
        	Print.error("【http】【http路由】 ["+addr+"] 发送失败");
        	throw SystemCodeManager.CailSendFail;
        }
        
        Print.info("【http】【http路由】 ["+addr+"] 发送成功");
        
        // Waits on the future; the code treats a null result as no response within the limit.
        FullHttpResponse response = future.get();
        
        if (response == null) {
            // Drops the stale entry, so a late response finds no future and the handler releases
            // it.
            httpSyncMap.remove(id);
            SystemCodeManager.CailTimeOutException(addr, request.getUri(), timeOut);
        }
        
        return response;
		
	}
	
	/**
	 * 发送消息
	 */
	public boolean send(	final FullHttpRequest httpRequest, final String address) throws CustomException {
		// A missing or inactive channel is closed and evicted, so the next call reconnects; the
		// caller then gets false.
		Channel channel = this.getChannel(address);
		if (channel != null && channel.isActive()) {
			channel.writeAndFlush(httpRequest);
			return true;
		}
		
		closeChannel(channel, address);
		return false;
	}
	
	/**
	 * 获得Channel
	 */
	private Channel getChannel(String address) throws CustomException {
		
		ChannelWrapper cw = channelTables.get(address);
		try {
			// Loops until a usable wrapper is found; if the lock is not obtained within 500 ms,
			// the loop simply tries again.
			while (cw == null || !cw.isOK()) {
				if (this.lockChannelTables.tryLock(500, TimeUnit.MILLISECONDS)) {

					boolean createNewConnection = false;
					
					// Re-read under the lock, since another thread may have connected while this
					// one waited.
					cw = this.channelTables.get(address);
					if (cw != null) {
						if (cw.isOK()) {
							this.lockChannelTables.unlock();
							return cw.getChannel();
						} else if (!cw.getChannelFuture().isDone()) {
							createNewConnection = false;
						} else {
							// A connect that finished without a usable channel is dropped, so a
							// new one is built.
							this.channelTables.remove(address);
							createNewConnection = true;
						}
					} else {
						createNewConnection = true;
					}

					try {

						if (createNewConnection) {
							// The address must be "host:port". A missing colon or a non-numeric
							// port throws here, is caught below and ends as a send failure.
							final String host = address.split(":")[0] ;
							final int port = Integer.parseInt(address.split(":")[1]);
							Bootstrap bootstrap = new Bootstrap();
							final HttpClientHandler handler = new HttpClientHandler(this);
							bootstrap.group(group)
										.option(ChannelOption.TCP_NODELAY, true)
										.option(ChannelOption.SO_KEEPALIVE, true)
										.channel(NioSocketChannel.class)
										.handler(new ChannelInitializer() {
											@Override
											public void initChannel(Channel channel) throws Exception {
												// The decoder and encoder handle raw HTTP. The
												// aggregator joins the parts into one
												// FullHttpResponse of at most 64 * 1024 * 1024
												// bytes, the only message type the handler completes
												// futures with.
												channel.pipeline().addLast(new HttpResponseDecoder())
														// http消息编码
														.addLast(new HttpRequestEncoder())
														.addLast("aggregator", new HttpObjectAggregator(64 * 1024 * 1024))
														.addLast(handler);
											}
										});

							// sync blocks until the connect finishes and rethrows its failure into
							// the catch below.
							ChannelFuture channelFuture =  bootstrap.connect(host, port).sync();

							cw = new ChannelWrapper(channelFuture);
							channelFuture.awaitUninterruptibly(10);
							this.channelTables.put(address, cw);

						}
					} catch (Exception e) {
						
						
						// Recognized causes are reported with a specific message before the
						// generic send failure is thrown.
						if (RpcUtils.isUnknownHostException(e)) {
							SystemCodeManager.CailAddrError("HTTP", "", "地址【"+address+"】不正确");
						} 
						if (RpcUtils.isConnectionRefusedException(e)) {
							SystemCodeManager.CailAddrError("HTTP", "", "地址【"+address+"】不正确！具体原因：建立连接被拒绝");
						}
						if (RpcUtils.isRmtConnectTimeOutException(e)) {
							SystemCodeManager.CailAddrError("HTTP", "", "地址【"+address+"】不正确！具体原因：建立连接超时");
						}
						
						Print.error("【http】出现异常 "+e.getMessage());
						throw SystemCodeManager.CailSendFail;
						
					} finally {
						// Released in every case, whether a connection was made, skipped or
						// failed.
						this.lockChannelTables.unlock();
					}

				} 
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag before turning the interrupt into a send failure.
			Thread.currentThread().interrupt();
			throw SystemCodeManager.CailSendFail;
		}

		return cw.getChannel();
	}
	
	/**
	 * 关闭Channel
	 */
	private void closeChannel(final Channel channel, final String address) {
		if (channel == null)
			return;
		    // Evicts the cache entry before closing, so getChannel builds a fresh connection on
		    // the next call.
		    channelTables.remove(address);

		ChannelFuture future = channel.close();
		future.addListener(new ChannelFutureListener() {
			
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				Print.warn("【http】关闭连接到["+address+"]的通道");
			}
		
		});
		
	}

	public RpcFuture<FullHttpResponse> removeHttpMapValue(String key) {
		// Remove-and-return means a given id completes its future at most once.
		return httpSyncMap.remove(key);
	}
}
