// Stand-in for the framework's cluster: the peers that rpc-config.properties lists by HTTP
// address (host:httpPort), this node left out.
package com.dranenex.rpc.cluster;

import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.node.Node;
import com.dranenex.rpc.node.ServerInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClusterManager {

	private static Map<String, ServerInfo> serverInfos;

	public static synchronized Map<String, ServerInfo> getServerInfos() {
		if (serverInfos == null) {
			serverInfos = new LinkedHashMap<String, ServerInfo>();
			for (String address : RPCParam.getClusterServers()) {
				if (!address.equals(Node.getAddress())) {
					serverInfos.put(address, new ServerInfo(address, null));
				}
			}
		}
		return serverInfos;
	}
}
