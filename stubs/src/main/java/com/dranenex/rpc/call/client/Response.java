// Stand-in for the framework's call answer: status "10000" is success. It has the fields of the
// serialized answer.
package com.dranenex.rpc.call.client;

public class Response extends com.dranenex.serialize.common.Response {

	private static final long serialVersionUID = 1L;

	public static final String SUCCESS = "10000";

	public Response(String status, String error) {
		this(status, error, null);
	}

	public Response(String status, String error, Object result) {
		super(status, error, result);
	}
}
