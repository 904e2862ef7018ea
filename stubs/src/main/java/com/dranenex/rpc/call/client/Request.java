// Stand-in for the framework's call request: which service and method, and the values, given as
// objects (valueObjs) or as a JSON array (valueJson).
package com.dranenex.rpc.call.client;

public class Request {

	private String activateId;
	private String serviceName;
	private String methodName;
	private String tableServiceCode;
	private String valueJson;
	private Object[] valueObjs;

	public void setActivateId(String activateId) {
		this.activateId = activateId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setTableServiceCode(String tableServiceCode) {
		this.tableServiceCode = tableServiceCode;
	}

	public String getValueJson() {
		return valueJson;
	}

	public void setValueJson(String valueJson) {
		this.valueJson = valueJson;
	}

	public Object[] getValueObjs() {
		return valueObjs;
	}

	public void setValueObjs(Object[] valueObjs) {
		this.valueObjs = valueObjs;
	}
}
