// Stand-in for the framework's service description: its name, its class, whether it is a servlet
// and, on the node that hosts it, the instance that serves its calls.
package com.dranenex.reflect.meta;

import java.io.Serializable;

public class ClassMeta implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String serviceName;

	private final String className;

	private final boolean servlet;

	private final transient Object instance;

	public ClassMeta(String serviceName, String className, boolean servlet, Object instance) {
		this.serviceName = serviceName;
		this.className = className;
		this.servlet = servlet;
		this.instance = instance;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getClassName() {
		return className;
	}

	public boolean isServlet() {
		return servlet;
	}

	public Object getInstance() {
		return instance;
	}
}
