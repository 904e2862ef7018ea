/*
 * Carries binary-serialized RPC calls over HTTP. The URL's last two path segments name the service
 * and method, the request body holds the serialized arguments, and CallProxy runs the call. The
 * call's outcome is re-serialized with SerializationUtil and returned with status 200. Parse or
 * call failures fall back to a JSON body holding the error response's result, with status 400 or
 * 500.
 */
package com.dranenex.http.service;

import com.dranenex.http.common.HttpResultCode;
import com.dranenex.http.core.NettyRequest;
import com.dranenex.json.utils.JsonUtil;
import com.dranenex.rpc.call.client.CallProxy;
import com.dranenex.rpc.call.client.Response;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.http.support.HRequest;
import com.dranenex.serialize.common.Objects;
import com.dranenex.serialize.utils.SerializationUtil;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

public class HttpMyqdpService extends HttpService {

    @Override
    public FullHttpResponse handlerRequest(NettyRequest httpRequest) {
        HttpResponseStatus status;
        Response response;
        try {
            FullHttpRequest fullReq = httpRequest.getFullHttpRequest();
            String[] serviceMethod = getServiceMethod(httpRequest.getRequestUrl());
            if (serviceMethod == null || serviceMethod.length != 2) {
                response = new Response(HttpResultCode.HTTP_BAD_REQUEST.getKey(), HttpResultCode.HTTP_BAD_REQUEST.getMessage());
                status = HttpResponseStatus.BAD_REQUEST;
            } else {
                ByteBuf content = fullReq.content();
                // The body is copied whole; an empty body leaves the argument array empty instead
                // of calling the deserializer.
                byte[] body = new byte[content.capacity()];
                content.readBytes(body);
                Object[] objects = {};
                if (body.length > 0) {
                    // Arguments arrive wrapped in an Objects container, so clients must serialize
                    // them as that type.
                    Objects paramObject = SerializationUtil.deserialize(body, Objects.class);
                    objects = paramObject.getObjs();
                }
                HRequest request = new HRequest(RPCParam.MANAGER_KEY, serviceMethod[0], serviceMethod[1], objects);
                Response callResponse = CallProxy.call(request);
                // The call's Response is copied field by field into the serialize module's
                // Response type before encoding. A failed call therefore still goes back as a 200,
                // with its status and error inside the body.
                com.dranenex.serialize.common.Response serializedResponse = new com.dranenex.serialize.common.Response(callResponse.getStatus(), callResponse.getError(), callResponse.getResult());
                byte[] result = SerializationUtil.serialize(serializedResponse);
                FullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                setContent(httpResponse, result);
                return httpResponse;
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = new Response(HttpResultCode.HTTP_HANDLER_ERROR.getKey(), e.getMessage());
            status = HttpResponseStatus.INTERNAL_SERVER_ERROR;
        }
        FullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
        httpResponse.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        // Only the fallback response's result is written as JSON, not its status or error fields.
        byte[] bytes = JsonUtil.objecte2JsonString(response.getResult()).getBytes(CharsetUtil.UTF_8);
        setContent(httpResponse, bytes);
        return httpResponse;
    }

    /**
     * Takes the segment after the last slash as the method and the one before it as the service,
     * cutting off any query string. For example, /x/userService/login?a=1 gives userService and
     * login. A path with no slash throws StringIndexOutOfBoundsException, which handlerRequest
     * turns into a 500.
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
