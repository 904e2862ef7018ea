/*
 * Serves encrypted table queries. The form-encoded body carries a userKey and an encrypted sign;
 * the sign is decrypted with the password of the user found by that key, parsed into a
 * TableRequest and sent as a dataService getData RPC call. The JSON result is encrypted with the
 * same password before it is returned. The cipher class is loaded by name in the constructor into
 * static state shared by all instances. Error responses are sent unencrypted, all with HTTP status
 * OK.
 */
package com.dranenex.http.service;

import com.dranenex.encryption.Encryption;
import com.dranenex.http.common.HTTPParam;
import com.dranenex.http.common.HttpResultCode;
import com.dranenex.http.core.NettyRequest;
import com.dranenex.http.core.TableRequest;
import com.dranenex.http.utils.TranUtils;
import com.dranenex.json.utils.JsonUtil;
import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.rpc.auth.AuthManager;
import com.dranenex.rpc.auth.User;
import com.dranenex.rpc.call.client.CallProxy;
import com.dranenex.rpc.call.client.Request;
import com.dranenex.rpc.call.client.Response;
import com.dranenex.rpc.core.SystemCodeManager;
import com.dranenex.rpc.utils.RpcUtils;

import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;

public class HttpTableQueryEncryptService extends HttpTableQueryService {
    
    /**
     * Static and shared by all instances. It stays null until a constructor loads a cipher class,
     * and it is checked at the start of every request.
     */
    private static Encryption encryption;
    
    /**
     * Holds the load error's message for the not-configured response. It is null unless a load
     * attempt has failed.
     */
    private static String message;
    
    
    public HttpTableQueryEncryptService() {
        String encryptionParam = HTTPParam.getHttpTableEncryption();

        if (!StringUtils.isNull(encryptionParam)) {
            try {
                // The configured class must have an accessible no-argument constructor and
                // implement Encryption. Any failure, including a wrong type, is caught and only
                // logged, leaving encryption as it was.
                encryption = (Encryption) Class.forName(encryptionParam).newInstance();
            } catch (Throwable e) {
                message = e.getMessage();
                Print.error(new StringBuilder("【http】 没有添加表服务加密类:").append(encryptionParam).toString());
            }
        }
    }
    
    @Override
    public FullHttpResponse handlerRequest(NettyRequest httpRequest) {
               
        if(encryption == null) {
            return responseTranResult(new Response("10001","加密调用请在服务端先配置[" + HTTPParam.HTTP_TABLE_ENCRYPTION + "]参数 异常：" + message));    
        }
        String path = httpRequest.getRequestUrl();
        String body = httpRequest.getBody();    
        Map<String, String> params = this.getBodyParams(body);
        // An empty map, from a null body or one with no key=value pairs, is rejected before any
        // user lookup.
        if (params.isEmpty()) {
            return responseTranResult(new Response("10001",HttpResultCode.PARAM_NULL));      
        }
        String userKey = params.get("userKey");//用户秘钥
        String sign = params.get("sign");      //请求加密参数
        if (StringUtils.isStrNull(userKey) || StringUtils.isStrNull(sign)) {
            return responseTranResult(new Response("10001",HttpResultCode.PARAM_ERROR));
        }                
        try {
            User user = AuthManager.getUser(userKey);
            String password = user == null ? null : user.getPassword();
            // An unknown key and a user without a password are both reported as the no-user auth
            // error, since the password is the cipher key for both directions.
            if(user == null || StringUtils.isStrNull(password)) {
                return responseTranResult(new Response(SystemCodeManager.AuthNoUser.getKey(), SystemCodeManager.AuthNoUser.getMessage()));              
            }
            //sign进行解密 
            String decryptStr = encryption.decryptStr(sign,  password);
            String fomateBody = RpcUtils.formateValueJson(decryptStr);
            //解码，获取请求参数
            Print.warn(new StringBuilder("【http】【表服务处理】 请求内容: ").append(fomateBody).toString());
            TableRequest tableRequest = JsonUtil.jsonString2Object(fomateBody, TableRequest.class);          
            // The table service code is the URL with every TABLE_ENCRYPT_SERVICE_ID occurrence
            // removed.
            String servercode=path.replace(TABLE_ENCRYPT_SERVICE_ID, "");                
            Request request = new Request();
            request.setActivateId(userKey);
            request.setTableServiceCode(servercode);  
            request.setServiceName("dataService");
            request.setMethodName("getData");
            String valueJson = tableRequest.getValueJson();
            
            // A non-blank valueJson is forwarded as is. Otherwise the nine query fields are sent
            // as positional values in this fixed order, starting with the service code.
            if(valueJson != null && !"".equals(valueJson.trim())) {
                //已采用json格式参数传输
                request.setValueJson(valueJson);
            } else {
                request.setValueObjs(new Object[] {servercode, tableRequest.getFirst() ,tableRequest.getPageSize(),tableRequest.getSelects(),tableRequest.getWhereMap(),tableRequest.getWhereExtend(),tableRequest.getOrderMap(),tableRequest.getOldCount(),tableRequest.isAnd()}); 
            }
            String result =  TranUtils.tranTableQueryResult(CallProxy.call(request)); 
            //返回结果进行加密
            result = encryption.encryptStr(result,  password);
            return responseResult(result,HttpResponseStatus.OK);  
        } catch (Exception e) {
            e.printStackTrace();
            Response errResp ;
            // Bad-padding and illegal-argument exceptions from anywhere in the try block are both
            // reported as a password error. Every other exception returns its own message.
            if(e instanceof BadPaddingException || e instanceof IllegalArgumentException) {
                errResp=new Response("10001",HttpResultCode.PASSWORD_ERROR);
            }else {
                errResp=new Response("10001",e.getMessage());
            }
            return responseTranResult(errResp);           
        } 
    }
    
    /**
     * Sends an already serialised string, here the encrypted result, as the UTF-8 JSON body with
     * the given status.
     */
    private FullHttpResponse responseResult(String result,HttpResponseStatus status){
        FullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
        httpResponse.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        setContent(httpResponse,result.getBytes(CharsetUtil.UTF_8));
        return httpResponse;
    }  
    
    /**
     * Converts a Response through the table-query result format and sends it unencrypted with
     * status OK. Every error path in handlerRequest uses it.
     */
    private FullHttpResponse responseTranResult(Response response){
        FullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        httpResponse.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        setContent(httpResponse,TranUtils.tranTableQueryResult(response).getBytes(CharsetUtil.UTF_8));
        return httpResponse;
    }
    
    /**
     * body参数转换
     * @param body
     * @return
     */
    public static Map<String, String> getBodyParams(String body) {
        // Splits on '&' and then at the first '=' of each piece, so "userKey=ab&sign=x=y" gives
        // userKey→ab and sign→x=y. Pieces with no '=', or that start with '=', are skipped, and a
        // repeated key keeps its last value. A null body yields an empty map.
        Map<String, String> map = new HashMap<>();
        if (null != body) {
           String[] params = body.split("&");
           for (String param : params) {
               int index = param.indexOf("=");
               if (index > 0) {// 排除string 以= 开始的串信息
                   map.put(param.substring(0, index), param.substring(index + 1));
               }
           }
        } 
        return map;
     }
    
   
}
