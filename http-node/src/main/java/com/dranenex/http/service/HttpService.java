/*
 * Base type and registry for the node's HTTP handlers. start fills a static map from path keys to
 * handler instances, and get looks a handler up by that key. get returns null for an unknown key
 * or before start has run. Each subclass turns a NettyRequest into a complete FullHttpResponse and
 * writes its body with setContent.
 */
package com.dranenex.http.service;

import com.dranenex.http.common.HTTPParam;
import com.dranenex.http.core.NettyRequest;
import com.dranenex.http.transmit.TransmitService;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class HttpService {

    public static final String TABLE_ENCRYPT_SERVICE_ID = "/encrypt/data/";

    public static final String HTTP_TABLE_QUERY_SERVICE_ID = "/service/data/";

    public static final String HTTP_TABLE_INSERT_SERVICE_ID = "/insert/data/";

    public static final String HTTP_TABLE_UPDATE_SERVICE_ID = "/update/data/";

    public static final String TABLE_SERVICE_RPC_ID = "/service/rpc/";

    public static final String TRANSMIT_ID = "/url/data/";

    public static final String HTTP_RPC_SERVICE_PATH = "/rpc";
    public static final String FILE_SERVICE_ID = "/static";

    public static final String CORE_SERVLET = "/DMIServlet";

    public static final String HTTP_TRANSMIT = "【http路由】";

    /**
     * Shared by every caller of get and written only in start.
     */
    private static Map<String, HttpService> httpServiceMap = new HashMap<>();

    public static void start() {
        //===================================缺省
        httpServiceMap.put(HTTP_TABLE_QUERY_SERVICE_ID, new HttpTableQueryService());
        httpServiceMap.put(HTTP_RPC_SERVICE_PATH, new HttpRpcService());

        //===================================WEB安全认证
        httpServiceMap.put(TABLE_ENCRYPT_SERVICE_ID, new HttpTableQueryEncryptService());

        //===================================用于保存DTO
        httpServiceMap.put(HTTP_TABLE_INSERT_SERVICE_ID, new HttpTableInsertService());
        httpServiceMap.put(HTTP_TABLE_UPDATE_SERVICE_ID, new HttpTableUpdateService());

        httpServiceMap.put(TRANSMIT_ID, new TransmitService());

        // Registered under a bare name rather than a path prefix, so callers must pass exactly
        // this string to get.
        httpServiceMap.put("myqdpServerHttp",new HttpMyqdpService());
        // The file handler exists only when a static resource type is configured, and
        // StaticResource.init runs only in that case.
        if (HTTPParam.getStaticResourceType() != null) {
            httpServiceMap.put(FILE_SERVICE_ID, new HttpFileService());
            StaticResource.init();
        }
    }

    public static HttpService get(String serviceType) {
        return httpServiceMap.get(serviceType);
    }

    public abstract FullHttpResponse handlerRequest(NettyRequest httpRequest);


    /**
     * Appends the bytes to the response buffer and sets Content-Length to their count; 12 bytes
     * give Content-Length 12.
     */
    public static void setContent(FullHttpResponse nettyResp, byte[] bytes) {
        nettyResp.content().writeBytes(bytes);
        HttpUtil.setContentLength(nettyResp, bytes.length);
    }
}
