/*
 * Builds HttpProxy-backed implementations of a service interface and keeps one static server
 * address. The one-argument getHttpImpletion passes a null address. The other passes the given
 * address with the server directory appended. The two setHttpAddr methods overwrite the same
 * shared field, which getHttpAddr reads back.
 */
package com.dranenex.http.utils;

import com.dranenex.http.proxy.HttpProxy;

public class HttpclientUtils {
	/**
	 * Stays null until either setHttpAddr overload runs.
	 */
	private static String httpAddr;
	//服务器端部署后的一级目录，如网址为http://127.0.0.1:8080/myqdpServerHttp，则目录为myqdpServerHttp
	private static final String baseUrl = "myqdpServerHttp";
	/**
	 * <p>
	 * 根据配置默认地址，获取http服务的实现
	 * </p>
	 * 
	 * @param cls
	 * @param enCoderName
	 *            , 对象编码转换名称，请与server端一致
	 */
	public static <T> T getHttpImpletion(Class<T> cls, String enCoderName) {
		return HttpProxy.getInstance(null, cls, enCoderName);
	}
	/**
	 * <p>
	 * 获取http服务的实现
	 * </p>
	 * 
	 * @param cls
	 * @param enCoderName
	 *            , 对象编码转换名称，请与server端一致
	 */
	public static <T> T getHttpImpletion(String httpAddr,Class<T> cls, String enCoderName) {
		httpAddr+="/" + baseUrl +"/";
		return HttpProxy.getInstance(httpAddr, null ,cls, enCoderName);
	}
	
	/**
	 * <p>
	 * 设置地址，末尾没有分隔符时自动补上"/"
	 * </p>
	 * 
	 * @param newHttpAddr
	 *            ,如http://127.0.0.1/server/qdp
	 */
	public static void setHttpAddr(String newHttpAddr) {
		// A trailing backslash also counts as a separator, so nothing is appended after it.
		if (!newHttpAddr.endsWith("/") && !newHttpAddr.endsWith("\\")) {
			newHttpAddr += "/";
		}
		HttpclientUtils.httpAddr = newHttpAddr;
	}
	public static void setHttpAddr(String ip, String port) {
		httpAddr = toHttpAddr(ip, port);
	}
	
	private static String toHttpAddr(String ip, String port) {
		return "http://"+ip+":"+port+"/"+baseUrl+"/";
	}
	public static String getHttpAddr(){
		return httpAddr;
	}
	
}
