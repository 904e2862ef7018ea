// Stand-in for the framework's serialized call answer: status "10000" is success.
package com.dranenex.serialize.common;

import java.io.Serializable;

public class Response implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String status;
	private final String error;
	private final Object result;

	public Response(String status, String error, Object result) {
		this.status = status;
		this.error = error;
		this.result = result;
	}

	public String getStatus() {
		return status;
	}

	public String getError() {
		return error;
	}

	public Object getResult() {
		return result;
	}
}
