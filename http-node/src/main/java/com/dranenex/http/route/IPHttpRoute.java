/*
 * Pins each client IP to one server by hashing the IP into the candidate list.
 */
package com.dranenex.http.route;

import com.dranenex.http.core.NettyRequest;
import com.dranenex.rpc.node.ServerInfo;

import java.util.List;

public class IPHttpRoute extends HttpRoute {

    @Override
    public List<ServerInfo> select(NettyRequest parseRequest, List<ServerInfo> servers) {
        if (servers.isEmpty()) {
            return servers;
        }
        String ip = parseRequest.getIp();
        // The remainder lies between -(size-1) and size-1, so abs keeps it in range. For example,
        // a hash of -7 with 3 servers gives -1, which becomes index 1.
        int index = Math.abs(ip.hashCode() % servers.size());
        return servers.subList(index, index + 1);
    }
}
