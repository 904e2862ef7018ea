/*
 * Mutable bean carrying the arguments of one table service call: the caller's user key, a JSON
 * argument string, paging values, column selection, filter and ordering maps, an extra where
 * fragment joined by and or or, and data for updates or inserts. It holds no logic; every field is
 * null until set, except the and flag, which starts true.
 */
package com.dranenex.http.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 表服务请求参数
 */
public class TableRequest {

	private String userKey;
	//json格式的调用参数
	private String valueJson;
	/**
	 * first, pageSize and oldCount are boxed Integers, so they stay null until set, unlike the
	 * primitive and flag.
	 */
	private Integer first;
	private Integer pageSize;
	private Integer oldCount;
	private List<String> selects;
	private Map<String, String> whereMap;
	/**
	 * Declared as LinkedHashMap, so the insertion order of the ordering entries is kept through
	 * the getter and setter.
	 */
	private LinkedHashMap<String, String> orderMap;
	private String whereExtend;
	//条件之间是否用and连接
	private boolean and = true;
	private Map<String, Object> updateDataMap;
	/**
	 * Each element of insertList is a separate column-to-value map, while updateDataMap is a
	 * single one.
	 */
	private List<Map<String, Object>> insertList;

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getValueJson() {
		return valueJson;
	}

	public void setValueJson(String valueJson) {
		this.valueJson = valueJson;
	}

	public Integer getFirst() {
		return first;
	}

	public void setFirst(Integer first) {
		this.first = first;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getOldCount() {
		return oldCount;
	}

	public void setOldCount(Integer oldCount) {
		this.oldCount = oldCount;
	}

	public List<String> getSelects() {
		return selects;
	}

	public void setSelects(List<String> selects) {
		this.selects = selects;
	}

	public Map<String, String> getWhereMap() {
		return whereMap;
	}

	public void setWhereMap(Map<String, String> whereMap) {
		this.whereMap = whereMap;
	}

	public LinkedHashMap<String, String> getOrderMap() {
		return orderMap;
	}

	public void setOrderMap(LinkedHashMap<String, String> orderMap) {
		this.orderMap = orderMap;
	}

	public String getWhereExtend() {
		return whereExtend;
	}

	public void setWhereExtend(String whereExtend) {
		this.whereExtend = whereExtend;
	}

	public boolean isAnd() {
		return and;
	}

	public void setAnd(boolean and) {
		this.and = and;
	}

	public Map<String, Object> getUpdateDataMap() {
		return updateDataMap;
	}

	public void setUpdateDataMap(Map<String, Object> updateDataMap) {
		this.updateDataMap = updateDataMap;
	}

	public List<Map<String, Object>> getInsertList() {
		return insertList;
	}

	public void setInsertList(List<Map<String, Object>> insertList) {
		this.insertList = insertList;
	}
}
