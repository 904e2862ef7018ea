/*
 * Handles table update requests: the request body is mapped to a TableRequest holding the new
 * column values and the where conditions, then sent as a dataService updateData RPC call. Its
 * Response is returned as JSON with HTTP status OK in every case. An optional
 * HttpTableQueryServiceConvertor from HTTPParam renames the request fields being read, while
 * responses are always formatted by TranUtils.tranCommonResult.
 */
package com.dranenex.http.service;

import com.dranenex.http.common.HTTPParam;
import com.dranenex.http.common.HttpResultCode;
import com.dranenex.http.convertor.HttpTableQueryServiceConvertor;
import com.dranenex.http.core.NettyRequest;
import com.dranenex.http.core.TableRequest;
import com.dranenex.http.utils.TranUtils;
import com.dranenex.json.utils.JsonUtil;
import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.call.client.CallProxy;
import com.dranenex.rpc.call.client.Request;
import com.dranenex.rpc.call.client.Response;
import com.dranenex.rpc.utils.RpcUtils;

import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.util.HashMap;
import java.util.Map;

public class HttpTableUpdateService extends HttpService{

    
    /**
     * Without a convertor, the body binds directly to TableRequest. With one, the body is read as
     * a map and fields are looked up under the convertor's key names. Any Throwable, including a
     * failed cast, is logged and rethrown as a CustomException carrying its message.
     */
    private TableRequest generatorTableRequest(String fomateBody) throws CustomException{
        
        try {
            
            if(HTTPParam.getHttpTableQueryServiceConvertor() == null){
                return JsonUtil.jsonString2Object(fomateBody, TableRequest.class);
            }else{
                HttpTableQueryServiceConvertor convertor = HTTPParam.getHttpTableQueryServiceConvertor();
                Map<String,?> map =(Map<String, ?>) JsonUtil.jsonString2Object(fomateBody, Map.class);
                
                TableRequest tableRequest =  new TableRequest();
                tableRequest.setUserKey((String)map.get(convertor.userKey()));
                
                
                Map<String,?> updateMap = (Map<String,?>)map.get(convertor.updateDataMap());
                // Update values are copied unchanged, keeping their JSON types, unlike the where
                // values below. A missing update map becomes an empty map.
                Map<String,Object> updateHashMap = new HashMap<String,Object>();
                if(updateMap!=null) {
                   for(String whereStr: updateMap.keySet()) {
                      updateHashMap.put(whereStr, updateMap.get(whereStr));               
                   }
                }
                tableRequest.setUpdateDataMap(updateHashMap);
                
                Map<String,?> whereMap =(Map<String, ?>)map.get(convertor.whereMap());
                // Where values are stringified by concatenation, so 10 becomes "10" and a JSON
                // null becomes "null". A missing where map becomes an empty map.
                Map<String,String> whereHashMap = new HashMap<String,String>();
                if(whereMap!=null) {
                   for(String whereStr: whereMap.keySet()) {
                      whereHashMap.put(whereStr, whereMap.get(whereStr) + "");               
                   }
                }
                tableRequest.setWhereMap(whereHashMap);
                
                
                // isAnd is set only when present; otherwise TableRequest's default is left in
                // place.
                Boolean isAnd =(Boolean)map.get(convertor.isAnd());
                if(isAnd !=null) {
                    tableRequest.setAnd(isAnd);
                }
                tableRequest.setWhereExtend(( String)map.get(convertor.whereExtend()));
                return tableRequest;
            }
            
            
        } catch (Throwable e) {
            Print.error(new StringBuilder("修订服务请求参数格式转换：参数格式不符合json格式，请检查！错误异常：").append(e.getMessage()).toString());
            throw new CustomException("","修订服务参数格式不符合json格式，请检查！错误异常：" + e.getMessage());
        }
        
    }
    

    @Override
    public FullHttpResponse handlerRequest(NettyRequest httpRequest) {
        String path = httpRequest.getRequestUrl();
        String body = httpRequest.getBody();       
        Request request = new Request();
        // The table service code is the URL with every HTTP_TABLE_UPDATE_SERVICE_ID occurrence
        // removed.
        String servercode=path.replace(HTTP_TABLE_UPDATE_SERVICE_ID, "");
        byte[] result;
        HttpResponseStatus status = null;
        try {             
            String fomateBody = RpcUtils.formateValueJson(body);
             
            //解码，获取请求参数
            Print.warn(new StringBuilder("【http】【表服务处理】 请求内容: ").append(fomateBody).toString());
            System.err.println(body);
            TableRequest tableRequest = this.generatorTableRequest(body);
            System.err.println(JsonUtil.objecte2JsonString(tableRequest));
            // The body's userKey becomes the activation id of the RPC request.
            request.setActivateId(tableRequest.getUserKey());
            request.setTableServiceCode(servercode);  
            request.setServiceName("dataService");
            request.setMethodName("updateData");             
           
            String valueJson = tableRequest.getValueJson();
            
            // A non-blank valueJson is forwarded whole. Otherwise the service code, update values,
            // where map, where extension and isAnd flag are sent as positional values in this
            // order.
            if(valueJson != null && !"".equals(valueJson.trim())) {
                //已采用json格式参数传输
                request.setValueJson(valueJson);
            } else {
                request.setValueObjs(new Object[] {servercode,tableRequest.getUpdateDataMap(),tableRequest.getWhereMap(),tableRequest.getWhereExtend(),tableRequest.isAnd()}); 
            }
            
            result =  TranUtils.tranCommonResult(CallProxy.call(request)).getBytes(CharsetUtil.UTF_8);
            status = HttpResponseStatus.OK;  
         } catch (Exception e) {
            // Any failure is returned as a handler-error Response with the exception message,
            // still under HTTP status OK.
            e.printStackTrace();
            result = TranUtils.tranCommonResult(new Response(HttpResultCode.HTTP_HANDLER_ERROR.getKey(), e.getMessage())).getBytes(CharsetUtil.UTF_8);
            status = HttpResponseStatus.OK;
         } 
        
        FullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
        httpResponse.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        setContent(httpResponse,result);
        return httpResponse;
    }

}
