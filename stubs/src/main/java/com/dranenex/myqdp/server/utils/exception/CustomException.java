// Stand-in for the framework's coded exception: a key (code) and a message.
package com.dranenex.myqdp.server.utils.exception;

public class CustomException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String key;

	public CustomException(String key, String message) {
		super(message);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
