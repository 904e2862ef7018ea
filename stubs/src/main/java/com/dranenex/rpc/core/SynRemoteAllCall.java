// Stand-in for the framework's cluster-wide call. Send type 0 (the node that takes the call):
// firstExecute, then localexecuteVoid, then the same call with send type 1 to each peer that
// sendBefore accepts. Any other send type (a call from a peer): localexecuteVoid alone.
package com.dranenex.rpc.core;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.meta.ClassMeta;
import com.dranenex.rpc.call.client.CallProxy;
import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.node.Node;
import com.dranenex.rpc.node.NodeInfo;
import com.dranenex.rpc.node.ServerInfo;

import java.util.Map;

public abstract class SynRemoteAllCall {

	private String serviceName;

	public void execute(int sendType, String address, String activateKey, String serviceName, String methodName,
			Object... params) throws CustomException {
		this.serviceName = serviceName;
		if (sendType != 0) {
			localexecuteVoid(sendType, activateKey, serviceName, methodName, params);
			return;
		}
		if (!firstExecute(sendType, activateKey, serviceName, methodName, params)) {
			return;
		}
		localexecuteVoid(sendType, activateKey, serviceName, methodName, params);
		Object[] remoteParams = new Object[params.length + 3];
		remoteParams[0] = 1;
		remoteParams[1] = Node.getAddress();
		remoteParams[2] = activateKey;
		System.arraycopy(params, 0, remoteParams, 3, params.length);
		for (ServerInfo server : ClusterManager.getServerInfos().values()) {
			if (!sendBefore(server)) {
				continue;
			}
			try {
				CallProxy.callRemote(server, serviceName, methodName, remoteParams);
			} catch (CustomException e) {
				Print.error("【集群】同步调用[" + server.getAddress() + "] " + serviceName + "." + methodName + " 失败：" + e.getMessage());
			}
		}
	}

	protected boolean firstExecute(int sendType, String activateKey, String serviceName, String methodName,
			Object... params) throws CustomException {
		return true;
	}

	protected abstract void localexecuteVoid(int sendType, String activateKey, String serviceName, String methodName,
			Object... params) throws CustomException;

	/**
	 * By default a peer takes the call when it hosts the service.
	 */
	public boolean sendBefore(NodeInfo info) {
		Map<String, ClassMeta> metas = info.getServiceInfoMap();
		return metas != null && metas.containsKey(serviceName);
	}
}
