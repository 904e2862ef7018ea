/*
 * Base for choosing which cluster server handles an HTTP request. Callers go through
 * route(request) or syncSession(request). Both take every server known to ClusterManager, drop
 * those HttpSessionManager marks as static, and pass the rest to the subclass's select. route then
 * narrows the candidates to a single server, while syncSession pushes the request's session to
 * every selected address.
 */
package com.dranenex.http.route;

import com.dranenex.http.core.NettyRequest;
import com.dranenex.http.session.HttpSessionManager;
import com.dranenex.http.session.NettyHttpSession;
import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.node.ServerInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class HttpRoute {

    public abstract List<ServerInfo> select(NettyRequest parseRequest, List<ServerInfo> servers);

    /**
     * Default pick: null for a null or empty list, the sole entry for a single candidate, and null
     * for two or more. RandomHttpRoute overrides this because its select returns the whole list.
     */
    public ServerInfo route(final List<ServerInfo> serverInfos) {
        if (serverInfos == null || serverInfos.size() <= 0) {
            return null;
        }
        if (serverInfos.size() == 1) {
            return serverInfos.get(0);
        }
        System.err.println("==========>  [ERRROR] route为null");
        return null;
    }

    public final ServerInfo route(NettyRequest parseRequest) {
        List<ServerInfo> serverInfos = select(parseRequest, getNoStaticServerList());
        return route(serverInfos);
    }

    private List<ServerInfo> getNoStaticServerList() {
        // With no static servers the cluster list is copied directly; otherwise each server is
        // kept only if its address is not static.
        if (HttpSessionManager.getStaticServer().isEmpty()) {
            return new ArrayList<>(ClusterManager.getServerInfos().values());
        } else {
            List<ServerInfo> serverList = new ArrayList<>();
            for (ServerInfo server : ClusterManager.getServerInfos().values()) {
                if (!HttpSessionManager.isStaticServer(server.getAddress())) {
                    serverList.add(server);
                }
            }
            return serverList;
        }
    }

    public final void syncSession(NettyRequest parseRequest) {
        List<ServerInfo> serverInfos = select(parseRequest, getNoStaticServerList());
        List<String> addressList = new ArrayList<>();
        for (ServerInfo serverInfo : serverInfos) {
            addressList.add(serverInfo.getAddress());
        }

        //---------------add session to cluster
        NettyHttpSession nettyHttpSession = HttpSessionManager.getHttpSession(parseRequest.getSessionId());
        // A request without a stored session has nothing to sync, so the method returns before any
        // cluster call.
        if (nettyHttpSession == null) {
            return;
        }
        // Sync failures are only printed, so they never reach the caller's request handling.
        try {
            HttpSessionManager.synSessionToCluster(0, null, RPCParam.MANAGER_KEY, nettyHttpSession, addressList);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
