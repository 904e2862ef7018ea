/*
 * Starts the node's HTTP side in a fixed order: the service layer, route type and session info
 * come first, then the shared request pool, then the HTTP and/or HTTPS listeners on one pair of
 * Netty event loop groups, and last, when an RPC node also runs, an exchange of HTTP info with the
 * cluster. Each accepted connection gets a pipeline of optional TLS, HTTP codec, aggregator and
 * HttpServerHandler. submit hands work to the pool and depends on start having created it.
 */
package com.dranenex.http.core;

import com.dranenex.http.common.HTTPParam;
import com.dranenex.http.common.HttpData;
import com.dranenex.http.route.HttpRouteFactory;
import com.dranenex.http.service.HttpService;
import com.dranenex.http.session.HttpSessionManager;
import com.dranenex.http.start.HttpNode;
import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.call.client.CallProxy;
import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.node.ServerInfo;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;

/**
 * http服务器：启动http服务、会话及路由，绑定http/https端口
 */
public class HttpServerManager {

	//请求处理线程池
	private static ThreadPoolExecutor callPool;

	/**
	 * One acceptor thread serves every bound port; the worker group uses Netty's default thread
	 * count and is shared by the HTTP and HTTPS listeners alike.
	 */
	private static final EventLoopGroup bossGroup = new NioEventLoopGroup(1);

	private static final EventLoopGroup workerGroup = new NioEventLoopGroup();

	public static void start() throws Exception {
		HttpService.start();
		HttpRouteFactory.setRouteType(HTTPParam.getHttpRouteType());
		// The flag passed is true only when no RPC node is started next to the HTTP node.
		HttpSessionManager.initHttpInfo(!HttpNode.isStartRPCNode());
		// A SynchronousQueue holds no tasks, so once the maximum thread count is busy,
		// CallerRunsPolicy runs the task on the submitting thread instead of rejecting it; threads
		// above the core size end after 60 seconds idle.
		callPool = new ThreadPoolExecutor(HTTPParam.getCallCorePoolSize(), HTTPParam.getCallMaxPoolSize(), 60L,
				TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());
		if (HTTPParam.isHttpStart()) {
			bind(HTTPParam.getHttpPort(), null);
		}
		if (HTTPParam.isHttpSSLStart()) {
			// Both listeners can run together, each on its own configured port; the HTTPS one gets
			// a fresh SslContext built from the keystore.
			bind(HTTPParam.getHttpSSLPort(), sslContext());
		}
		if (HttpNode.isStartRPCNode()) {
			synHttpInfo();
		}
	}

	/**
	 * 把本节点的http信息通知集群，并取回各节点的http信息
	 */
	private static void synHttpInfo() throws CustomException {
		HttpInfo httpInfo = HttpSessionManager.getHttpInfo();
		// This node's info is pushed to the cluster first, then each known server is asked for its
		// own; a server that answers with CustomException is only logged, so start still
		// completes.
		HttpSessionManager.synHttpInfoToCluster(0, null, RPCParam.MANAGER_KEY, httpInfo);
		for (ServerInfo server : ClusterManager.getServerInfos().values()) {
			try {
				HttpSessionManager.getClusterHttpInfo((HttpInfo) CallProxy.callRemote(server,
						HttpData.SERVICE_SESSION_MANAGER, HttpData.METHOD_GET_CLUSTER_HTTPINFO, httpInfo));
			} catch (CustomException e) {
				Print.warn(HttpData.HTTP_MODE + " 节点[" + server.getAddress() + "]暂未启动：" + e.getMessage());
			}
		}
	}

	/**
	 * Valid only after start, since that is where callPool is assigned.
	 */
	public static void submit(Runnable task) {
		callPool.execute(task);
	}

	private static SslContext sslContext() throws Exception {
		// A missing key becomes an empty password, and the same password opens both the JKS file
		// and its private keys.
		char[] password = HTTPParam.getSSLKey() == null ? new char[0] : HTTPParam.getSSLKey().toCharArray();
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(HTTPParam.getSSLKeyPath())) {
			keyStore.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore, password);
		return SslContextBuilder.forServer(factory).build();
	}

	/**
	 * sync blocks until the port is bound, so a bind failure propagates out of start and the log
	 * line appears only on success.
	 */
	private static void bind(int port, final SslContext sslContext) throws InterruptedException {
		new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel channel) {
						// The TLS handler goes first so bytes are decrypted before the HTTP codec
						// sees them.
						if (sslContext != null) {
							channel.pipeline().addLast(sslContext.newHandler(channel.alloc()));
						}
						// The aggregator joins a request's parts into one FullHttpRequest of at
						// most 64 * 1024 * 1024 = 67,108,864 bytes before HttpServerHandler
						// receives it.
						channel.pipeline().addLast(new HttpServerCodec())
								.addLast(new HttpObjectAggregator(64 * 1024 * 1024))
								.addLast(new HttpServerHandler());
					}
				}).bind(port).sync();
		Print.info(HttpData.HTTP_MODE + " " + (sslContext == null ? "http" : "https") + "服务启动，端口：" + port);
	}
}
