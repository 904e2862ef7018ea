/*
 * Keeps this HTTP node's session table and a registry of the other HTTP servers in the cluster,
 * and exposes both as an RPC service. Sessions are created, looked up and removed through static
 * methods over one concurrent map. A background task started by initHttpInfo sweeps that map every
 * 60 seconds for expired entries. Sessions and this node's HttpInfo are broadcast through
 * SynRemoteAllCall subclasses that supply a local action and a per-node filter, while
 * getClusterHttpInfo records a remote server's HttpInfo and answers with this node's own.
 * getStaticServer dereferences the httpInfo that initHttpInfo sets, so initHttpInfo has to run
 * first.
 */
package com.dranenex.http.session;

import com.dranenex.http.common.HTTPParam;
import com.dranenex.http.common.HttpData;
import com.dranenex.http.core.HttpInfo;
import com.dranenex.http.core.NettyRequest;
import com.dranenex.http.utils.HttpParamUtils;
import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.reflect.annotation.RpcMethod;
import com.dranenex.reflect.meta.ClassMeta;
import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.core.SynRemoteAllCall;
import com.dranenex.rpc.node.Node;
import com.dranenex.rpc.node.NodeInfo;
import com.dranenex.rpc.node.ServerInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@RpcClass(value = "httpSessionManager", serviceType = 1, desc = "HttpSession模块")
public class HttpSessionManager {

    // 保存session信息
    private final static Map<String, NettyHttpSession> sessionMap = new ConcurrentHashMap<>();

    /**
     * Holds the addresses of remote servers announced as static; each received HttpInfo adds or
     * removes its address, so the set follows the latest announcement.
     */
    private static Set<String> staticServers = ConcurrentHashMap.newKeySet();

    /**
     * Holds remote HttpInfo keyed by node address; the synHttpInfoToCluster handler never stores
     * this node's own address, but getClusterHttpInfo stores whatever it receives.
     */
    private static Map<String, HttpInfo> serverInfos = new ConcurrentHashMap<>();

    /**
     * Holds this node's own HttpInfo, which stays null until initHttpInfo runs.
     */
    private static HttpInfo httpInfo;

    /**
     * 初始化http节点信息
     */
    @RpcMethod(load = false)
    public static void initHttpInfo(boolean isStatic) {
        // Built from the node address, the host, both configured ports as strings and the static
        // flag; the session sweeper is started only after this is set.
        httpInfo = new HttpInfo(Node.getAddress(), Node.getNodeInfo()
                .getHost(), Integer.toString(HTTPParam.getHttpPort()),
                Integer.toString(HTTPParam.getHttpSSLPort()), isStatic);
        initSession();
    }

    @RpcMethod(load = false)
    private static void initSession() {
        // Each call creates a new scheduler, so calling initSession twice would run two sweepers.
        ScheduledExecutorService service = Executors
                .newSingleThreadScheduledExecutor();
        // 清除超时session
        service.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (!sessionMap.isEmpty()) {
                    try {
                        Iterator<NettyHttpSession> session = sessionMap
                                .values()
                                .iterator();
                        while (session.hasNext()) {
                            NettyHttpSession nettyHttpSession = session.next();
                            long time = System.currentTimeMillis()
                                    - nettyHttpSession
                                    .getLastUseTime();
                            // For example, with a session time of 1800 seconds the limit is
                            // 1,800,000 ms, so a session last used 1,860,000 ms ago is removed. A
                            // negative age means the last-use time is ahead of the clock, and that
                            // session is removed too.
                            if (time < 0
                                    || time > (HttpParamUtils
                                    .getSessionTime() * 1000L)) {
                                // Removing through the iterator is allowed on a ConcurrentHashMap
                                // view, and other threads may keep adding sessions during the
                                // sweep.
                                session.remove();
                            }
                        }
                    } catch (Exception e) {
                        // Catching here ends only the current pass; an exception escaping run
                        // would stop the scheduled task for good.
                        e.printStackTrace();
                    }
                }
            }
        }, 0, 60, TimeUnit.SECONDS);
        // Only logs a message; the sweeper is already scheduled in either case.
        if (serverInfos.size() == 0) {
            Print.error("【http】 没有集群节点，无session可以获取");
            return;
        }
    }

    /**
     * 将sesion信息广播给集群节点
     *
     * @param sendType
     * @param address
     * @param activateKey
     * @param nettySession
     * @param servers
     * @return
     * @throws CustomException
     */
    public static boolean synSessionToCluster(final int sendType, final String address,
                                              final String activateKey, final NettyHttpSession nettySession,
                                              List<String> servers) throws CustomException {
        // A null session counts as success, and nothing is sent.
        if (nettySession == null) {
            return true;
        }
        SynRemoteAllCall synRemoteAllCall = new SynRemoteAllCall() {

            @Override
            protected void localexecuteVoid(int sendType, String activateKey, String serviceName,
                                            String methodName, Object... params) throws CustomException {
                Print.debug("【http】 session信息 " + nettySession.toString());
                // The local handler stores the captured session under its id and replaces any
                // entry that has the same id.
                sessionMap.put(nettySession.getId(), nettySession);
            }

            @Override
            public boolean sendBefore(NodeInfo info) {
                // Only ServerInfo nodes already recorded in serverInfos, meaning known HTTP
                // servers, receive the session.
                if (info instanceof ServerInfo && serverInfos.get(info.getAddress()) != null) {
                    return true;
                }
                return false;
            }
        };
        // The session and the server list become the arguments of the session-manager service's
        // sync method, which is named by HttpData.
        synRemoteAllCall.execute(sendType, address, activateKey, HttpData.SERVICE_SESSION_MANAGER,
                HttpData.METHOD_SYN_SESSION_CLUSTER, new Object[]{nettySession, servers});
        return true;
    }


    public static boolean synHttpInfoToCluster(final int sendType, final String address,
                                               final String activateKey, final HttpInfo httpInfo)
            throws CustomException {
        if (httpInfo == null) {
            return true;
        }
        SynRemoteAllCall synRemoteAllCall = new SynRemoteAllCall() {

            @Override
            protected void localexecuteVoid(int sendType, String activateKey, String serviceName,
                                            String methodName, Object... params) throws CustomException {
                // An announcement that carries this node's own address is ignored, so the node
                // never lists itself.
                if (httpInfo.getAddress().equals(Node.getAddress())) {
                    return;
                }
                Print.info("【http】--------接收到新的http服务器启动通知------------");
                serverInfos.put(httpInfo.getAddress(), httpInfo);
                Print.info("【http】" + " 添加远程http服务器信息 :" + httpInfo.getAddress());
                // A server that announces itself as non-static is dropped from staticServers,
                // which keeps the set consistent with its latest HttpInfo.
                if (httpInfo.isStaticServer()) {
                    staticServers.add(httpInfo.getAddress());
                    Print.info("【http】" + httpInfo.getAddress() + " 设置为静态服务器");
                } else {
                    staticServers.remove(httpInfo.getAddress());
                }
            }

            @Override
            public boolean sendBefore(NodeInfo info) {
                // Unlike synSessionToCluster, this targets any ServerInfo whose service map
                // registers the session-manager service, so servers not yet in serverInfos are
                // reached as well.
                if (info instanceof ServerInfo) {
                    ServerInfo serverInfo = (ServerInfo) info;
                    Map<String, ClassMeta> metas = serverInfo.getServiceInfoMap();
                    if (metas == null) {
                        return false;
                    }
                    ClassMeta meta = metas.get(HttpData.SERVICE_SESSION_MANAGER);
                    if (meta == null) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
        };
        synRemoteAllCall.execute(sendType, address, activateKey, HttpData.SERVICE_SESSION_MANAGER,
                HttpData.METHOD_SYN_HTTPINFO_CLUSTER, new Object[]{httpInfo});
        return true;
    }

    /**
     * Does the same registration as the synHttpInfoToCluster handler but skips the self-address
     * check. It returns this node's HttpInfo, so the caller learns about this server in the same
     * exchange; the result is null before initHttpInfo.
     */
    @RpcMethod(load = true)
    public static HttpInfo getClusterHttpInfo(HttpInfo remoteInfo) {
        Print.info("【http】--------接收到新的http服务器启动通知------------");
        serverInfos.put(remoteInfo.getAddress(), remoteInfo);
        Print.info("【http】" + " 添加远程http服务器信息 :" + remoteInfo.getAddress());
        if (remoteInfo.isStaticServer()) {
            staticServers.add(remoteInfo.getAddress());
            Print.info("【http】" + remoteInfo.getAddress() + " 设置为静态服务器");
        } else {
            staticServers.remove(remoteInfo.getAddress());
        }
        return httpInfo;
    }

    /**
     * 创建http session
     *
     * @return
     */
    @RpcMethod(load = false)
    public static NettyHttpSession buildSession() {
        NettyHttpSession httpSession = new NettyHttpSession();
        // Each new session is marked with setSyns(true); its id comes from the NettyHttpSession
        // constructor.
        httpSession.setSyns(true);
        String id = httpSession.getId();
        sessionMap.put(id, httpSession);
        return httpSession;
    }

    /**
     * client 生成session
     *
     * @param sessiondId
     */
    @RpcMethod(load = false)
    public static void buildSessionByClient(String sessiondId) {
        // Uses the client-supplied id unchanged and overwrites any existing session with that id.
        NettyHttpSession httpSession = new NettyHttpSession(sessiondId);
        httpSession.setSyns(true);
        sessionMap.put(sessiondId, httpSession);
    }

    /**
     * 判断client是否含有sessionId
     *
     * @param sessiondId
     * @return
     */
    @RpcMethod(load = false)
    public static boolean isHasJsessionId(String sessiondId) {
        // Null, empty or whitespace-only ids count as absent, and the map is not consulted.
        if (sessiondId == null || "".equals(sessiondId.trim())) {
            return false;
        }
        return sessionMap.containsKey(sessiondId);
    }

    @RpcMethod(load = false)
    public static NettyHttpSession getHttpSession(String sessiondId) {
        return sessionMap.get(sessiondId);
    }

    @RpcMethod(load = true)
    public static Map<String, NettyHttpSession> getClusterSessions() {
        // Returns the shared map itself, not a copy, so local callers see later changes and can
        // make their own.
        return sessionMap;
    }

    @RpcMethod(load = false)
    public static void setSessionMap(Map<String, NettyHttpSession> sessions) {
        if (sessions != null) {
            // Merges the given sessions: incoming entries replace local ones with the same id, and
            // other local sessions stay.
            sessionMap.putAll(sessions);
        }
    }

    @RpcMethod(load = false)
    public static void removeSessionId(String sessiondId) {
        sessionMap.remove(sessiondId);
    }

    /**
     * 删除session
     *
     * @param nettyReq
     * @title removeSessionId
     */
    @RpcMethod(load = false)
    public static void removeSessionId(NettyRequest nettyReq) {
        String sessionId = nettyReq.getSessionId();
        if (sessionId != null) {
            // Clearing the id on the request stops later code from looking up the session that was
            // just removed.
            removeSessionId(sessionId);
            nettyReq.setSessionId(null);
        }
    }

    @RpcMethod(load = false)
    public static boolean isStaticServer(String address) {
        if (address == null) {
            return false;
        }
        return staticServers.contains(address);
    }

    @RpcMethod(load = false)
    public static String getStaticServer() {
        if (httpInfo.isStaticServer()) {
            return "http://" + httpInfo.getHost() + ":" + httpInfo.getHttpPort();
        }
        if (staticServers.isEmpty()) {
            return "";
        }

        // Scans addresses in the order of ClusterManager's server map and returns the first one
        // that is also a static server; an empty string means none was found.
        for (String address : ClusterManager.getServerInfos().keySet()) {
            if (staticServers.contains(address)) {
                HttpInfo remoteInfo = serverInfos.get(address);
                return "http://" + remoteInfo.getHost() + ":" + remoteInfo.getHttpPort();
            }
        }

        Print.error("【http】 没有静态服务器");
        return "";
    }

    @RpcMethod(load = false)
    public static HttpInfo getHttpInfo() {
        return httpInfo;
    }

    @RpcMethod(load = false)
    public static void addStaticServer(String address) {
        staticServers.add(address);
    }

    @RpcMethod(load = false)
    public static HttpInfo getServerInfo(String address) {
        if (address == null) {
            return null;
        }
        return serverInfos.get(address);
    }

    @RpcMethod(load = false)
    public static String getHttpPort(String address) {
        if (address == null) {
            return null;
        }
        // This local variable hides the static httpInfo field and holds the remote server's entry.
        HttpInfo httpInfo = serverInfos.get(address);
        if (httpInfo == null) {
            return null;
        }
        return httpInfo.getHttpPort();
    }

}
