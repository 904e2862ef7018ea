/*
 * Runs RPC calls driven by request parameters and answers in JSON. handlerRequest takes the
 * service and method from the last two path segments and rewrites double quotes in parameter
 * values to single quotes. It then attaches the parameter map and the serviceCode value to an
 * HRequest and calls it through CallProxy. The whole Response object, status and error included,
 * is serialized to JSON for the client.
 */
package com.dranenex.http.service;

import com.dranenex.http.common.HttpResultCode;
import com.dranenex.http.core.NettyRequest;
import com.dranenex.json.utils.JsonUtil;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.call.client.CallProxy;
import com.dranenex.rpc.call.client.Response;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.http.support.HRequest;

import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.util.Map;

public class HttpRpcService extends HttpService {

    @Override
    public FullHttpResponse handlerRequest(NettyRequest httpRequest) {
        HttpResponseStatus status;
        Response response;
        try {
            Map<String, String> params = httpRequest.getParameters();
            String[] serviceMethod = getServiceMethod(httpRequest.getRequestUrl());
            if (serviceMethod == null || serviceMethod.length != 2) {
                response = new Response(HttpResultCode.HTTP_BAD_REQUEST.getKey(), HttpResultCode.HTTP_BAD_REQUEST.getMessage());
                status = HttpResponseStatus.BAD_REQUEST;
            } else {
                // Only existing keys are overwritten, so the key set stays the same while it is
                // iterated. Values without a double quote are left alone; {"n":1} becomes {'n':1}.
                for (String key : params.keySet()) {
                    String value = params.get(key);
                    if (value.indexOf("\"") < 0) continue;
                    params.put(key, value.replaceAll("\"", "'"));
                }
                HRequest request = new HRequest(RPCParam.MANAGER_KEY, serviceMethod[0], serviceMethod[1]);


                // serviceCode is read after the quote rewrite and is null when the client sent
                // none.
                request.setTableServiceCode(params.get("serviceCode"));
                request.setValueMap(httpRequest.getParameters());
                System.err.println(httpRequest.getParameters());
                response = CallProxy.call(request);
                // Both outcomes answer 200; a status other than 10000 only logs the RPC error, and
                // the client reads the real status from the JSON body.
                if ("10000".equals(response.getStatus())) {
                    status = HttpResponseStatus.OK;
                } else {
                    status = HttpResponseStatus.OK;
                    System.err.println("[RPC]" + response.getError());
                }
            }
        } catch (Throwable e) {
            if (e instanceof CustomException) {
                CustomException ce = (CustomException) e;
                response = new Response(ce.getKey(), ce.getMessage());
            } else {
                response = new Response(HttpResultCode.HTTP_HANDLER_ERROR.getKey(), e.getMessage());
            }
            status = HttpResponseStatus.INTERNAL_SERVER_ERROR;
        }

        //处理返回客户端json数据
        byte[] bytes = JsonUtil.objecte2JsonString(response).getBytes(CharsetUtil.UTF_8);
        FullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
        httpResponse.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        setContent(httpResponse, bytes);
        return httpResponse;
    }

    /**
     * Same parsing as in HttpMyqdpService: for /app/user/find?x=1 the query is cut, find is the
     * method and user the service. A path with no slash throws and lands in the 500 branch.
     */
    private String[] getServiceMethod(String path) {
        String[] result = new String[2];
        if (path.contains("?")) {
            String serviceMethod = path.substring(0, path.indexOf("?"));
            String method = serviceMethod.substring(serviceMethod.lastIndexOf("/") + 1);
            String serviceTemp = serviceMethod.substring(0, serviceMethod.lastIndexOf("/"));
            String service = serviceTemp.substring(serviceTemp.lastIndexOf("/") + 1);
            result[0] = service;
            result[1] = method;
            return result;
        } else {
            String method = path.substring(path.lastIndexOf("/") + 1);
            String temp = path.substring(0, path.lastIndexOf("/"));
            String service = temp.substring(temp.lastIndexOf("/") + 1);
            result[0] = service;
            result[1] = method;
            return result;
        }
    }
}
