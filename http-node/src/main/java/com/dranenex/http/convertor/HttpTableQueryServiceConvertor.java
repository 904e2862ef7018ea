/*
 * Supplies the fixed key names used in table-query JSON: request keys for user, paging, selected
 * columns, filters, ordering and updates, and reply keys for status, error, result, total and
 * rows.
 */
package com.dranenex.http.convertor;

/**
 * 表查询配置转换器,JSON-String常量字段名
 *
 */
public class HttpTableQueryServiceConvertor {
	
	public String userKey() {
		return "userKey";
	}
	
    public String first() {
        return "first";
    }

    public String pageSize() {
        return "pageSize";
    }

    public String selects() {
        return "selects";
    }

    public String whereMap() {
        return "whereMap";
    }

    public String orderMap() {
        return "orderMap";
    }

    public String oldCount() {
        return "oldCount";
    }

    public String isAnd() {
        return "isAnd";
    }

    public String whereExtend() {
        return "whereExtend";
    }

    public String status() {
        return "status";
    }

    public String error() {
        return "error";
    }

    public String result() {
        return "result";
    }

    public String total() {
        return "total";
    }

    public String datas() {
        return "datas";
    }
    
    public String updateDataMap() {
    	return "updateDataMap";
    }

    /**
     * Packs a status and an error into a two-element array in that order, with no check on either
     * value, so nulls pass straight through.
     */
    public String[] statusValue(String status, String error) {
        String[] value = { status, error };
        return value;
    }

}
