/*
 * Message fragments and prebuilt CustomException instances with codes 80001 to 80006 for rejected
 * or failed HTTP requests. Each exception is a single static instance created when the class loads
 * and shared by every use.
 */
package com.dranenex.http.common;

import com.dranenex.myqdp.server.utils.exception.CustomException;

/**
 * http 结果集编码
 *
 */
public class HttpResultCode {

	
	/**
	 * The three message strings each begin with a space.
	 */
	public static final String PARAM_NULL = " 参数为空";
	
	public static final String PARAM_ERROR = " userKey或者sign为空";
	
	public static final String PASSWORD_ERROR = " 秘钥不正确";
	
	
	//http消息类型
	public static final CustomException HTTP_BAD_REQUEST = new CustomException("80001",
			"Http服务接收的消息类型不正确");
	
	//http请求路径
	public static final CustomException HTTP_PATH_ERROR = new CustomException("80002",
			"Http服务请求路径不正确");
	
	//http接口处理失败
	public static final CustomException HTTP_HANDLER_ERROR = new CustomException("80003",
			"Http服务接口处理失败");
	
	//http请求消息为空
	public static final CustomException HTTP_REQUEST_NULL = new CustomException("80004",
			"Http服务接收消息不能为空");
	
	//http请求消息不是json
	public static final CustomException HTTP_JSON_ERROR = new CustomException("80005",
			"Http服务接收JSON格式出错");
	
	//http请求方式
	public static final CustomException HTTP_METHOD_ERROR = new CustomException("80006",
			"Http服务不支持的请求方式");
}
