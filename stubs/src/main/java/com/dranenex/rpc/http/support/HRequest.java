// Stand-in for the framework's HTTP call request: adds values given by parameter name.
package com.dranenex.rpc.http.support;

import com.dranenex.rpc.call.client.Request;

import java.util.Map;

public class HRequest extends Request {

	private Map<String, String> valueMap;

	public HRequest(String activateId, String serviceName, String methodName) {
		setActivateId(activateId);
		setServiceName(serviceName);
		setMethodName(methodName);
	}

	public HRequest(String activateId, String serviceName, String methodName, Object[] valueObjs) {
		this(activateId, serviceName, methodName);
		setValueObjs(valueObjs);
	}

	public Map<String, String> getValueMap() {
		return valueMap;
	}

	public void setValueMap(Map<String, String> valueMap) {
		this.valueMap = valueMap;
	}
}
