// Stand-in for the framework's call answer: status "10000" is success.
package com.dranenex.rpc.call.client;

public class Response {

	public static final String SUCCESS = "10000";

	private final String status;
	private final String error;
	private final Object result;

	public Response(String status, String error) {
		this(status, error, null);
	}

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
