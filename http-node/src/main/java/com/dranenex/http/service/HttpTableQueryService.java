/*
 * Handles plain table query requests: the JSON body is normalised, mapped to a TableRequest and
 * sent as a dataService getData RPC call, and the Response is written back as JSON with HTTP
 * status OK in every case. When HTTPParam supplies an HttpTableQueryServiceConvertor, both
 * directions are renamed through it: request fields are read from the convertor's key names, and
 * the response status, error, total and datas are written under its names. Without one, the body
 * must match TableRequest and the Response is serialised as is.
 */
package com.dranenex.http.service;

import com.dranenex.http.common.HTTPParam;
import com.dranenex.http.common.HttpResultCode;
import com.dranenex.http.convertor.HttpTableQueryServiceConvertor;
import com.dranenex.http.core.NettyRequest;
import com.dranenex.http.core.TableRequest;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpTableQueryService extends HttpService{
    
    /**
     * With no convertor, the body is bound straight onto TableRequest. With one, the body is read
     * as a generic map, and each field is looked up under the convertor's key and cast to its
     * TableRequest type, so a value of another JSON type fails the cast and is reported like a
     * parse error.
     */
    private TableRequest generatorTableRequest(String fomateBody) throws CustomException{
        
        try {
            
            if(HTTPParam.getHttpTableQueryServiceConvertor() == null){
                return JsonUtil.jsonString2Object(fomateBody, TableRequest.class);
            }else{
                HttpTableQueryServiceConvertor convertor = HTTPParam.getHttpTableQueryServiceConvertor();
                Map<String,?> map =(Map<String, ?>) JsonUtil.jsonString2Object(fomateBody, Map.class);
                
                TableRequest tableRequest = new TableRequest();
                tableRequest.setUserKey((String)map.get(convertor.userKey()));
                
                
                tableRequest.setFirst((Integer)map.get(convertor.first()));
                tableRequest.setPageSize((Integer)map.get(convertor.pageSize()));
                tableRequest.setOldCount((Integer)map.get(convertor.oldCount()));
                tableRequest.setSelects((List<String>)map.get(convertor.selects()));
                
                
                Map<String,?> whereMap =(Map<String, ?>)map.get(convertor.whereMap());
                // Where values are turned into strings by concatenation, so 5 becomes "5" and a
                // JSON null becomes "null". A missing where map gives an empty map, not null.
                Map<String,String> whereHashMap = new HashMap<String,String>();
                if(whereMap!=null) {
                   for(String whereStr: whereMap.keySet()) {
                      whereHashMap.put(whereStr, whereMap.get(whereStr) + "");               
                   }
                }
                tableRequest.setWhereMap(whereHashMap);             
                Map<String,?> orderMap =(Map<String, ?>)map.get(convertor.orderMap());                
                // The LinkedHashMap keeps the sort keys in the order they are read from the parsed
                // map. Values are stringified as in the where map.
                LinkedHashMap<String, String> orderLinkedHashMap =new LinkedHashMap<String,String>();
                if(orderMap!=null) {
                    for(String orderStr: orderMap.keySet()) {
                        orderLinkedHashMap.put(orderStr, orderMap.get(orderStr) + "");               
                    }
                }
                tableRequest.setOrderMap(orderLinkedHashMap);                
                // isAnd is applied only when present, so an absent flag leaves TableRequest's own
                // default.
                Boolean isAnd =(Boolean)map.get(convertor.isAnd());
                if(isAnd !=null) {
                    tableRequest.setAnd(isAnd);
                }
                tableRequest.setWhereExtend(( String)map.get(convertor.whereExtend()));
                return tableRequest;
            }
            
            
        } catch (Exception e) {
            // The rethrown message includes the original body text, and handlerRequest places that
            // message in the error response.
            Print.error(new StringBuilder("查询服务请求参数格式转换：参数格式不符合json格式，请检查！错误异常：").append(e.getMessage()).append(" 原字符串:").append(fomateBody).toString());
            throw new CustomException("","查询服务参数格式不符合json格式，请检查！错误异常：" + e.getMessage()  + "原字符串:" + fomateBody);
        }
        
    }
    
    /**
     * Renders a Response as the JSON body. With a convertor, statusValue maps status and error to
     * a pair written under the convertor's status and error keys. A Map result has only its total
     * and datas entries copied under renamed keys; any other result, including null, is left out.
     */
    private String returnResult(Response response){
        if(HTTPParam.getHttpTableQueryServiceConvertor() == null){
            return JsonUtil.objecte2JsonString(response);
        }else{
            HttpTableQueryServiceConvertor convertor=HTTPParam.getHttpTableQueryServiceConvertor();
            
            Map<String,Object> map=new HashMap<>();
            String statusStrs[] = convertor.statusValue(response.getStatus(),response.getError());
            map.put(convertor.status(), statusStrs[0]);
            map.put(convertor.error(), statusStrs[1]);
            if(response.getResult() !=null && response.getResult() instanceof Map){
                Map<String,?> result = (Map<String, ?>) response.getResult();
                Map<String,Object> queryMap=new HashMap<>();
                queryMap.put(convertor.total(), result.get("total"));
                queryMap.put(convertor.datas(), result.get("datas"));
                map.put(convertor.result(), queryMap);                
            }
            
            
            return JsonUtil.objecte2JsonString(map);
        }
    }
    

    @Override
    public FullHttpResponse handlerRequest(NettyRequest httpRequest) {
        String path = httpRequest.getRequestUrl();
        String body = httpRequest.getBody();       
        Request request = new Request();
        // The table service code is the URL with every HTTP_TABLE_QUERY_SERVICE_ID occurrence
        // removed.
        String servercode=path.replace(HTTP_TABLE_QUERY_SERVICE_ID, "");
        byte[] result;
        HttpResponseStatus status = null;
        try{     
            body = RpcUtils.formateValueJson(body);
            //解码，获取请求参数
            Print.warn(new StringBuilder("【http】【表服务处理】 请求内容: ").append(body).toString());
            TableRequest tableRequest = this.generatorTableRequest(body);
            request.setActivateId(tableRequest.getUserKey());
            request.setTableServiceCode(servercode);  
            request.setServiceName("dataService");
            request.setMethodName("getData");             
           
            String valueJson = tableRequest.getValueJson();
            
            // A non-blank valueJson is forwarded whole. Otherwise the query fields go as
            // positional values in this fixed order, so any change must keep each value in its
            // position.
            if(valueJson != null && !"".equals(valueJson.trim())) {
                //已采用json格式参数传输
                request.setValueJson(valueJson);
            } else {
                request.setValueObjs(new Object[] {servercode, tableRequest.getFirst() ,tableRequest.getPageSize(),tableRequest.getSelects(),tableRequest.getWhereMap(),tableRequest.getWhereExtend(),tableRequest.getOrderMap(),tableRequest.getOldCount(),tableRequest.isAnd()}); 
            }
            
            result =  returnResult(CallProxy.call(request)).getBytes(CharsetUtil.UTF_8);
            status = HttpResponseStatus.OK;  
         } catch (Exception e) {
            // Failures, including parse errors, are rendered through returnResult with the handler
            // error code and the exception message, so the convertor's naming applies to errors
            // too. The status stays OK.
            e.printStackTrace();
            result = returnResult(new Response(HttpResultCode.HTTP_HANDLER_ERROR.getKey(), e.getMessage())).getBytes(CharsetUtil.UTF_8);
            status = HttpResponseStatus.OK;
         } 
        
        FullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
        httpResponse.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        setContent(httpResponse,result);
        return httpResponse;
    }

}
