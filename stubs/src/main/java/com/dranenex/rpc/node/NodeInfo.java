// Stand-in for the framework's node description: its address (host:httpPort), host and the
// services it hosts, keyed by service name.
package com.dranenex.rpc.node;

import com.dranenex.reflect.meta.ClassMeta;

import java.io.Serializable;
import java.util.Map;

public class NodeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String address;

	protected Map<String, ClassMeta> serviceInfoMap;

	public NodeInfo(String address, Map<String, ClassMeta> serviceInfoMap) {
		this.address = address;
		this.serviceInfoMap = serviceInfoMap;
	}

	public String getAddress() {
		return address;
	}

	public String getHost() {
		return address.substring(0, address.lastIndexOf(':'));
	}

	public Map<String, ClassMeta> getServiceInfoMap() {
		return serviceInfoMap;
	}
}
