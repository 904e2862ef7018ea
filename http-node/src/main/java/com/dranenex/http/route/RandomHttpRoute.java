/*
 * Spreads requests at random: select passes every candidate through unchanged and route picks one
 * of them.
 */
package com.dranenex.http.route;

import com.dranenex.http.core.NettyRequest;
import com.dranenex.rpc.node.ServerInfo;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class RandomHttpRoute extends HttpRoute {

    @Override
    public ServerInfo route(final List<ServerInfo> serverInfos) {
        if (serverInfos == null || serverInfos.size() == 0) {

            return null;
        }
        if (serverInfos.size() == 1) {
            return serverInfos.get(0);
        }
        //获取ThreadLocalRandom类的当前线程副本
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // nextInt(size) yields 0 to size-1, so with 4 servers each one is chosen with probability
        // one quarter.
        return serverInfos.get(random.nextInt(serverInfos.size()));
    }

    @Override
    public List<ServerInfo> select(NettyRequest parseRequest, List<ServerInfo> serverList) {
        return serverList;
    }
}
