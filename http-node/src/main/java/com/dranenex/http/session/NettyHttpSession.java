/*
 * Each read, write or removal of attributes through the HttpSession methods updates lastUseTime,
 * which is also the last-accessed time and decides isNew. Attributes sit in a concurrent map, syns
 * is a plain flag that outside code reads and sets, and invalidate clears the attributes and
 * removes the id from HttpSessionManager.
 */
package com.dranenex.http.session;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * 基于内存的http session，可序列化后同步到集群其他节点
 */
public class NettyHttpSession implements HttpSession, Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	/**
	 * lastUseTime starts equal to creationTime, so isNew stays true until a touch lands in a later
	 * millisecond.
	 */
	private final long creationTime = System.currentTimeMillis();

	/**
	 * volatile so a touch on one request thread is seen by other threads without locking.
	 */
	private volatile long lastUseTime = creationTime;

	/**
	 * Starts at 0 and is only stored; nothing in this class expires the session.
	 */
	private int maxInactiveInterval;

	//是否需要同步到集群
	private volatile boolean syns;

	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	public NettyHttpSession() {
		// A random UUID with dashes removed and letters upper-cased, giving 32 upper-case hex
		// characters.
		this(UUID.randomUUID().toString().replace("-", "").toUpperCase());
	}

	public NettyHttpSession(String id) {
		this.id = id;
	}

	/**
	 * 最后一次使用时间，每次读写属性时更新
	 */
	public long getLastUseTime() {
		return lastUseTime;
	}

	private void touch() {
		lastUseTime = System.currentTimeMillis();
	}

	public boolean isSyns() {
		return syns;
	}

	public void setSyns(boolean syns) {
		this.syns = syns;
	}

	public boolean isAttributesempty() {
		return attributes.isEmpty();
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public long getLastAccessedTime() {
		return lastUseTime;
	}

	@Override
	public ServletContext getServletContext() {
		return null;
	}

	@Override
	public void setMaxInactiveInterval(int interval) {
		this.maxInactiveInterval = interval;
	}

	@Override
	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	@SuppressWarnings("deprecation")
	@Override
	public javax.servlet.http.HttpSessionContext getSessionContext() {
		return null;
	}

	@Override
	public Object getAttribute(String name) {
		touch();
		return attributes.get(name);
	}

	@Override
	public Object getValue(String name) {
		return getAttribute(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		touch();
		return Collections.enumeration(attributes.keySet());
	}

	/**
	 * Unlike getAttributeNames, this does not update the last use time.
	 */
	@Override
	public String[] getValueNames() {
		return attributes.keySet().toArray(new String[0]);
	}

	@Override
	public void setAttribute(String name, Object value) {
		touch();
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	@Override
	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	@Override
	public void removeAttribute(String name) {
		touch();
		attributes.remove(name);
	}

	@Override
	public void removeValue(String name) {
		removeAttribute(name);
	}

	@Override
	public void invalidate() {
		// Attributes are cleared before the manager drops the id, and the object stays usable
		// afterwards.
		attributes.clear();
		HttpSessionManager.removeSessionId(id);
	}

	@Override
	public boolean isNew() {
		// True until the first attribute access that touches the session.
		return lastUseTime == creationTime;
	}

	@Override
	public String toString() {
		// Includes every attribute value, not only the id.
		return "NettyHttpSession[" + id + "]" + attributes;
	}
}
