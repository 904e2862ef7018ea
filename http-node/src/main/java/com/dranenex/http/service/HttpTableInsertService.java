/*
 * Handles an HTTP table insert request: the JSON body is normalised, parsed into a TableRequest
 * and turned into an RPC Request for the dataService insertData method, whose Response is rendered
 * as JSON. The table service code comes from the request path. Every outcome, failures included,
 * is returned as an HTTP 200 JSON response with the result code carried in the body.
 */
package com.dranenex.http.service;

import com.dranenex.http.common.HTTPParam;
import com.dranenex.http.common.HttpResultCode;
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

public class HttpTableInsertService extends HttpService{

  

    
    /**
     * Parses the normalised body into a TableRequest. Any parse failure is logged and rethrown as
     * a CustomException carrying the parser's message, which handlerRequest then reports in the
     * response body.
     */
    private TableRequest generatorTableRequest(String fomateBody) throws CustomException{
        try {
            if(HTTPParam.getHttpTableQueryServiceConvertor() == null){
                return JsonUtil.jsonString2Object(fomateBody, TableRequest.class);
            }else{
                return JsonUtil.jsonString2Object(fomateBody, TableRequest.class);
            }
        } catch (Throwable e) {
            Print.error(new StringBuilder("接收服务请求参数格式转换：参数格式不符合json格式，请检查！错误异常：").append(e.getMessage()).toString());
            throw new CustomException("","接收服务参数格式不符合json格式，请检查！错误异常：" + e.getMessage());
        }
    }

    @Override
    public FullHttpResponse handlerRequest(NettyRequest httpRequest) {
        String path = httpRequest.getRequestUrl();
        String body = httpRequest.getBody();        
        Request request = new Request();
        // Every occurrence of HTTP_TABLE_INSERT_SERVICE_ID is removed from the URL, and what
        // remains is the table service code.
        String servercode=path.replace(HTTP_TABLE_INSERT_SERVICE_ID, "");
        byte[] result;
        HttpResponseStatus status = null;
        try {             
            String fomateBody = RpcUtils.formateValueJson(body);
             
            //解码，获取请求参数
            Print.warn(new StringBuilder("【http】【表服务处理】 请求内容: ").append(fomateBody).toString());
            TableRequest tableRequest = this.generatorTableRequest(fomateBody);
            
            // The userKey from the body becomes the activation id of the RPC request.
            request.setActivateId(tableRequest.getUserKey());
            request.setTableServiceCode(servercode);  
            request.setServiceName("dataService");
            request.setMethodName("insertData");             
           
            String valueJson = tableRequest.getValueJson();
            
            // A non-blank valueJson is forwarded as the whole argument payload. Otherwise the
            // service code and the insert list are sent as positional values in that order.
            if(valueJson != null && !"".equals(valueJson.trim())) {
                //已采用json格式参数传输
                request.setValueJson(valueJson);
            } else {
                request.setValueObjs(new Object[] {servercode,tableRequest.getInsertList()}); 
            }
            
            result =  TranUtils.tranCommonResult(CallProxy.call(request)).getBytes(CharsetUtil.UTF_8);
            status = HttpResponseStatus.OK;  
         } catch (Exception e) {
            // Any failure, including a body that fails to parse, becomes a Response with the
            // handler error code and the exception message. The HTTP status stays OK, so clients
            // must read the code in the JSON.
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
