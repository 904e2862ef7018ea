/*
 * Shared string constants for the HTTP node: log prefixes for each handling mode, JSON field names
 * of an RPC call, service and method names for cluster session and HTTP info synchronization, and
 * user URL permission operations. It also holds the servlet path prefix and the operation service
 * and method id keys. Every field is a public static final String and the class holds no state.
 */
package com.dranenex.http.common;

/**
 * http 静态数据
 *
 */
public class HttpData {

	//http日志前缀
	public static final String HTTP_MODE = "【http】";
	//表服务处理
	public static final String HTTP_MODE_TABLE = "【表服务处理】";
	//rpc服务处理
	public static final String HTTP_MODE_RPC = "【RPC服务处理】";
	//servlet服务处理
	public static final String HTTP_MODE_SERVLET = "【SERVLET服务处理】";
	//服务名称
	public static final String RPC_SERVICE_NAME = "serviceName";
	//用户key
	public static final String RPC_USERKEY = "userKey";
	//rpc 方法名称
	public static final String RPC_METHODNAME = "methodName";
	//rpc 传递参数
	public static final String RPC_VALUEJSON = "valueJson";
	//session管理服务
	public static final String SERVICE_SESSION_MANAGER = "httpSessionManager";	
	//获取集群的session
	public static final String METHOD_GET_CLUSTER_SESSION = "getClusterSessions";	
	//同步session信息
	public static final String METHOD_SYN_SESSION_CLUSTER = "synSessionToCluster";	
	//同步httpinfo信息
	public static final String METHOD_SYN_HTTPINFO_CLUSTER = "synHttpInfoToCluster";	
	//获取集群中的httpinfo
	public static final String METHOD_GET_CLUSTER_HTTPINFO = "getClusterHttpInfo";	
	
	//用户鉴权管理服务
	public static final String TRAN_AUTH_MANAGER = "tranAuthManager_";
	//增加用户服务
	public static final String ADD_USER_URL_SERVICES = "addUserUrlServices";
	//删除用户服务权限
	public static final String DELETE_USER_URL_SERVICES = "deleteUserUrlServices";
	//禁用用户服务权限
	public static final String DISABLE_USER_URL_SERVICES = "disableUserUrlServices";
	//启用用户服务权限
	public static final String ENABLE_USER_URL_SERVICES = "enableUserUrlServices";
	
	public static final String SERVLET_PATH = "/st/";
	
	public static final String OPER_SERVICE_ID = "operServiceId";
	
	public static final String OPER_METHOD_ID = "operMethodId";
	
	
}
