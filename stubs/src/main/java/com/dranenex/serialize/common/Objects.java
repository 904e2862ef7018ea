// Stand-in for the framework's serialized call arguments.
package com.dranenex.serialize.common;

import java.io.Serializable;

public class Objects implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object[] objs;

	public Objects(Object[] objs) {
		this.objs = objs;
	}

	public Object[] getObjs() {
		return objs;
	}
}
