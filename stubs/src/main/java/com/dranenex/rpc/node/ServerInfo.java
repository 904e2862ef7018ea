// Stand-in for the framework's cluster server: a node reached over HTTP. A peer's services are
// fetched from it when first needed and while unknown.
package com.dranenex.rpc.node;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.reflect.meta.ClassMeta;
import com.dranenex.rpc.call.client.CallProxy;

import java.util.Map;

public class ServerInfo extends NodeInfo {

	private static final long serialVersionUID = 1L;

	public ServerInfo(String address, Map<String, ClassMeta> serviceInfoMap) {
		super(address, serviceInfoMap);
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized Map<String, ClassMeta> getServiceInfoMap() {
		if (serviceInfoMap == null) {
			try {
				serviceInfoMap = (Map<String, ClassMeta>) CallProxy.callRemote(this, Node.SERVICE_NAME, "serviceInfoMap");
			} catch (Exception e) {
				Print.warn("【集群】节点[" + getAddress() + "]的服务暂不可知：" + e.getMessage());
			}
		}
		return serviceInfoMap;
	}
}
