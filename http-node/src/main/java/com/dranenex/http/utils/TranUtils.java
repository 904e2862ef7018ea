/*
 * Serialises an RPC Response to JSON for HTTP replies. When HTTPParam has no
 * HttpTableQueryServiceConvertor, the Response is written as it is. Otherwise the convertor
 * supplies the output key names and turns status and error into a two-element array. Table query
 * results are reshaped into total and data entries, while common results are placed unchanged.
 */
package com.dranenex.http.utils;

import com.dranenex.http.common.HTTPParam;
import com.dranenex.http.convertor.HttpTableQueryServiceConvertor;
import com.dranenex.json.utils.JsonUtil;
import com.dranenex.rpc.call.client.Response;

import java.util.HashMap;
import java.util.Map;

public class TranUtils {

	
	public static String tranTableQueryResult(Response response) {
		if(HTTPParam.getHttpTableQueryServiceConvertor() == null) {
			return JsonUtil.objecte2JsonString(response);
		}else {
			HttpTableQueryServiceConvertor convertor = HTTPParam.getHttpTableQueryServiceConvertor();
			Map<String,Object> map = new HashMap<String,Object>();
			// Element 0 holds the status value and element 1 the error text, so the convertor must
			// return at least two elements.
			String[] statusArray = convertor.statusValue(response.getStatus(),response.getError());

			map.put(convertor.status(),statusArray[0]);
			map.put(convertor.error(),statusArray[1]);
			// A null or non-Map result leaves the result key out completely, whereas
			// tranCommonResult always adds it, even with a null value.
			if(response.getResult() != null &&  (response.getResult() instanceof Map)) {				
				Map result = (Map)response.getResult();
				Map<String,Object> queryMap = new HashMap<String,Object>();
				// The source map is read under the fixed keys "total" and "datas", and either one
				// is null when it is missing.
				queryMap.put(convertor.total(),result.get("total"));
				queryMap.put(convertor.datas(),result.get("datas"));
				map.put(convertor.result(),queryMap);
			}
			return JsonUtil.objecte2JsonString(map);
		}
	}
	
	
	public static String tranCommonResult(Response response) {
		if(HTTPParam.getHttpTableQueryServiceConvertor() == null) {
			return JsonUtil.objecte2JsonString(response);
		}else {
			HttpTableQueryServiceConvertor convertor = HTTPParam.getHttpTableQueryServiceConvertor();
			Map<String,Object> map = new HashMap<String,Object>();
			String[] statusArray = convertor.statusValue(response.getStatus(),response.getError());
			map.put(convertor.status(),statusArray[0]);
			map.put(convertor.error(),statusArray[1]);
			map.put(convertor.result(), response.getResult());
			return JsonUtil.objecte2JsonString(map);
		}
	}
}
