// Stand-in for the framework's node: this node's ServerInfo (always the same instance), whose
// service map is the registry that NodeEncrypt fills. It is itself registered as a service so
// that peers can ask which services it hosts.
package com.dranenex.rpc.node;

import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.reflect.meta.ClassMeta;
import com.dranenex.rpc.core.RPCParam;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@RpcClass(Node.SERVICE_NAME)
public class Node {

	public static final String SERVICE_NAME = "rpcNode";

	private static ServerInfo serverInfo;

	public static synchronized ServerInfo getServerInfo() {
		if (serverInfo == null) {
			serverInfo = new ServerInfo(RPCParam.getNodeAddress(), Collections.synchronizedMap(new LinkedHashMap<String, ClassMeta>()));
		}
		return serverInfo;
	}

	public static NodeInfo getNodeInfo() {
		return getServerInfo();
	}

	public static String getAddress() {
		return getServerInfo().getAddress();
	}

	public static Map<String, ClassMeta> serviceInfoMap() {
		return new HashMap<String, ClassMeta>(getServerInfo().getServiceInfoMap());
	}
}
