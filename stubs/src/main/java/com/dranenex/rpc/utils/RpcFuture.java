// Stand-in for the framework's reply future: get() waits up to the timeout and answers null when
// no reply came.
package com.dranenex.rpc.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RpcFuture<T> {

	private final long timeoutMillis;

	private final CountDownLatch latch = new CountDownLatch(1);

	private volatile T response;

	public RpcFuture(String id, long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	public T get() {
		try {
			latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return response;
	}

	public void setResponse(T response) {
		this.response = response;
		latch.countDown();
	}
}
