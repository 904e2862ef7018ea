/*
 * Loads the HTTP node's settings from a properties file into one static key/value map and derives
 * typed values and parsed collections from it. initParam must run first. It merges the file into
 * paramValueMap and resolves the local host address. It then sets port, cache time and thread pool
 * sizes with defaults, parses the comma-separated servlet, ignored-URL, static-type and no-cache
 * lists, and instantiates the table query convertor by class name. Getters read either these
 * derived static fields or the raw map, and several apply defaults on each call. Parsed
 * collections stay null when their setting is blank and nothing else fills them.
 */
package com.dranenex.http.common;

import com.dranenex.http.convertor.HttpTableQueryServiceConvertor;
import com.dranenex.myqdp.classes.utils.ClassInstanceUtls;
import com.dranenex.myqdp.hardware.HardWareUtils;
import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.myqdp.server.utils.properties.PropertiesFile;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * http 配置信息
 *
 */
public class HTTPParam {
	
	//存放配置信息键值对
	private static Map<String, String> paramValueMap = new HashMap<String, String>();
	//配置文件名称
	public static final String PATH = "http-config.properties";
	//文件服务路径
	public static final String FILE_PATH = "filePath";
	//文件端口
	public static final String FILE_PORT = "filePort";
	//文件URL
	public static final String FILE_URL = "fileUrl";
	//http端口
	public static int HTTP_PORT = -1;
	//http地址
	private static String HTTP_IP = "httpIP";
	//http关闭
	public static final String IS_HTTP_START = "isHttpStart";
	//https端口
	public static final String HTTPS_PORT = "httpsPort";
	//https启动
	public static final String IS_HTTPS_START = "isHttpsStart";
	//文件启动
	public static final String IS_FILE_START = "isFileStart";
	//http ssl 秘钥路径
	public static final String SSL_KEY_PATH = "sslKeyPath";
	//http ssl 加密字符串
	public static final String SSL_KEY = "sslKey";
	//http 多server路由规则
	public static final String HTTP_ROUTE_TYPE = "httpRouteType";
	//静态资源更新时间(s秒)
	private static int STATIC_RESOURCE_UPDATE_TIME = 30;
	//指定静态资源类型
	private static final String STATIC_RESOURCE_TYPE = "staticResourceType";
	//指定静态资源类型
	private static Set<String> STATIC_RESOURCE_TYPE_Set;
	//不需要缓存的静态资源
	private static final String NO_CACHE_STATIC_RESOURCE = "noCacheStaticResource";
	//不需要缓存的静态资源
	private static Set<String> NO_CACHE_STATIC_RESOURCE_Set;
	//http服务配置
	private static final String HTTP_SERVLETS = "httpServlets";
	//http服务Map
	private static Map<String,List<String>>  HTTP_SERVLETS_Map;
	//忽略的http请求
	public static final String HTTP_INGORE = "httpIngore";
	//http请求忽略的url
	private static List<String>  HTTP_INGORE_List;
	//sessionTime 会话有效时间
	public static final String HTTP_SESSION_TIME = "httpSessionTime";
	//跨域请求配置
	public static final String HTTP_SERVLET_ALLOW_ORIGIN = "httpServletAllowOrigin";
	//httpTable返回是否需要加密
	public static final String HTTP_TABLE_ENCRYPTION = "httpTableEncryption";
	//httpTable 请求跳转路径
	public static final String HTTP_TRANSMIT_PATH = "httpTransmitPath";
	//http call线程池初始化大小
	public static int CALL_COREPOOLSIZE = Runtime.getRuntime().availableProcessors() * 2;
	//http call线程池最大大小
	public static int CALL_MAXPOOLSIZE;
	//表服务请求转换类配置
	private static final String HTTP_TABLE_QUERY_SERVICE_CONVERTOR = "httpTableQueryServiceConvertor";
	//表服务请求转换类对象
	private static HttpTableQueryServiceConvertor HTTP_TABLE_QUERY_SERVICE_CONVERTOR_Obj;

	
	/**
	 * A null or empty path falls back to PATH. Entries parsed into the lists and sets are added to
	 * whatever an earlier call left there.
	 */
	public static void initParam(String param_path) {
		//设置默认值
		if (StringUtils.isStrNull(param_path)) {
			param_path = PATH;
		}
		//配置文件内容，读取失败时为空，下面各项取默认值
		Map<String, String> httpValue = new HashMap<String, String>();
		// If reading fails, the stack trace is printed and httpValue stays empty, so the values
		// below take their defaults. The port becomes 6668, the cache time 300 seconds (replacing
		// the field's initial 30), and with 8 processors the core pool is 16 and the max pool
		// 16+50=66. These values read only this call's file, while the list parsers read the
		// merged paramValueMap.
		try {
			//读取配置文件
			httpValue = PropertiesFile.properties2Map(param_path);
			// putAll merges, so keys from an earlier call that this file lacks are kept.
			paramValueMap.putAll(httpValue);
		} catch (CustomException e) {
			e.printStackTrace();
		}
		// On failure HTTP_IP keeps its previous value, which before any success is the literal
		// "httpIP".
		try {
			//获取ip地址
			HTTP_IP = HardWareUtils.getInetAddress().getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		//http 端口
		HTTP_PORT = StringUtils.toInt(httpValue.get("httpPort"),6668);
		//缓存更新时间
		STATIC_RESOURCE_UPDATE_TIME = StringUtils.toInt(httpValue.get("staticResourceUpdateTime"),300);
		//http call线程池初始化大小
		CALL_COREPOOLSIZE = StringUtils.toInt(httpValue.get("callCorePoolSize"), Runtime.getRuntime().availableProcessors() * 2);
		//http call线程池最大大小
		CALL_MAXPOOLSIZE = StringUtils.toInt(httpValue.get("callMaxPoolSize"),CALL_COREPOOLSIZE+50);
		//静态资源的类型
		initStaticResourceType();
		//servlet配置
		initHttpServlets();
		//忽略的http
		initHttpRequestIngore();
		//不需要缓存的静态资源
		initNoCahceStaticResource();
		//表服务请求转换类对象
		String convertorName = paramValueMap.get(HTTP_TABLE_QUERY_SERVICE_CONVERTOR);
		// convertorName comes from the merged map. If instantiation fails or the object is not a
		// HttpTableQueryServiceConvertor (ClassCastException is caught too), the JVM exits with
		// -1, so startup cannot continue without a convertor.
		try {
			HTTP_TABLE_QUERY_SERVICE_CONVERTOR_Obj = (HttpTableQueryServiceConvertor)ClassInstanceUtls.newInstance(convertorName);			
		} catch (Exception e) {
			e.printStackTrace();
			//启动失败退出
			System.exit(-1);
		}
	}
	
	/**
	 * Returns the live map itself, not a copy; it is null if no servlets were configured and
	 * putServletMap was never called.
	 */
	public static Map<String, List<String>> getServletMap() {
		return HTTP_SERVLETS_Map;
	}
	
	/**
	 * Creates the map lazily and replaces the whole method list for servletName, whereas
	 * initHttpServlets appends to an existing list.
	 */
	public static void putServletMap(String servletName , List<String> values) {
		if (HTTP_SERVLETS_Map == null) {
			HTTP_SERVLETS_Map = new ConcurrentHashMap<String, List<String>>();
		}
		HTTP_SERVLETS_Map.put(servletName, values);
	}

	/**
	 * Null when httpIngore is blank.
	 */
	public static List<String> getHttpRequestIngore() {
		return HTTP_INGORE_List;
	}

	
	/**
	 * In seconds: 300 after initParam unless staticResourceUpdateTime is set, 30 before it runs.
	 */
	public static int getStaticResourceUpdateTime() {
		return STATIC_RESOURCE_UPDATE_TIME;
	}
	
	/**
	 * Format is name*method1:method2, entries separated by commas. For example
	 * "userServlet*add:del,fileServlet" yields userServlet→[add, del] and fileServlet→[]. Names
	 * are not trimmed, and a repeated name adds its methods to the same list.
	 */
	private static void initHttpServlets() {
		String httpServlets = getHttpServlets();
		//如果没有进行配置退出
		if(httpServlets == null||"".equals(httpServlets.trim()))return;
		//多个servlet用逗号隔开
		String[] servlets = httpServlets.split(",");
		//循环填入Map中
		for (int i = 0; i < servlets.length; i++) {
			if (HTTP_SERVLETS_Map == null) {
				HTTP_SERVLETS_Map = new ConcurrentHashMap<String, List<String>>();
			}
			// The asterisk is escaped because split takes a regex. An entry with two or more
			// asterisks has length > 2 and registers only the name.
			String[] strs = servlets[i].split("\\*");
			List<String> methodList = HTTP_SERVLETS_Map.get(strs[0]);
			if (methodList == null) {
				methodList = new ArrayList<String>();
				Print.debug(HttpData.HTTP_MODE+" 配置直接调用的servlet："+strs[0]);
				HTTP_SERVLETS_Map.put(strs[0],methodList);
			}
			// 如果servlet后面设置了方法
			if (strs.length == 2) {
				String[] methods = strs[1].split(":");
				// 添加方法
				if (methods != null && methods.length > 0) {
					for (String method : methods) {
						Print.debug(HttpData.HTTP_MODE+" 添加本地调用方法： "+strs[0]+" : "+method);
						methodList.add(method);
					}
				}
			}
		}
	}
	
	
	/**
	 * URLs are trimmed but blanks are kept: "a,,b" adds "a", "" and "b".
	 */
	private static void initHttpRequestIngore() {
		String httpIngore = getHttpIngore();
		//如果没有进行配置退出
		if(httpIngore == null||"".equals(httpIngore.trim()))return;
		//多个url用逗号隔开
		String[] urls = httpIngore.split(",");
		//循环填入List中
		for (int i = 0; i < urls.length; i++) {
			Print.debug("【启动】"+"  忽略的url ："+urls[i]);
			if (HTTP_INGORE_List == null) {
				HTTP_INGORE_List = new ArrayList<String>();
			}
			HTTP_INGORE_List.add(urls[i].trim());
		}
	}
	
	/**
	 * True only if the service has a non-empty method list containing method, so a servlet
	 * registered without methods always gives false.
	 */
	private static boolean isServlet(String service , String method) {
		//判断servlet是否配置了该方法
		List<String> list = HTTP_SERVLETS_Map.get(service);
		if (list == null || list.isEmpty()) {
			return false;
		}
		return list.contains(method);
	}
	
	//设置静态资源类型
	private static void initStaticResourceType() {
		//取出静态资源类型
		String resourcesStr = paramValueMap.get(STATIC_RESOURCE_TYPE);
		//如果没有进行配置退出
		if(resourcesStr == null||"".equals(resourcesStr.trim()))return;
		//多个指定静态资源后缀,用逗号隔开
		String[] resources = resourcesStr.split(",");
		//循环填入Set中
		for (int i = 0; i < resources.length; i++) {
			Print.debug("【启动】"+"  指定的静态资源后缀："+resources[i]);
			if (STATIC_RESOURCE_TYPE_Set == null) {
				STATIC_RESOURCE_TYPE_Set = new HashSet<String>();
			}
			// Suffixes are stored exactly as written, untrimmed, so "js, css" stores " css".
			STATIC_RESOURCE_TYPE_Set.add(resources[i]);
		}
	}
	
	//设置不需要缓存的静态资源
	private static void initNoCahceStaticResource() {
		//取出不需要缓存的静态资源
		String noCahceStaticResource = paramValueMap.get(NO_CACHE_STATIC_RESOURCE);
		//如果没有进行配置退出
		if(noCahceStaticResource == null||"".equals(noCahceStaticResource.trim()))return;
		//多个资源用逗号隔开
		String[] resources = noCahceStaticResource.trim().split(",");
		//循环填入Set中
		for (int i = 0; i < resources.length; i++) {
			// Entries are trimmed and blank ones are skipped, unlike the suffix and ignored-URL
			// lists.
			String resource = resources[i].trim();
			Print.debug("【启动】"+"  指定的不需要缓存的静态资源："+resource);
			//""忽略
			if("".equals(resource))continue;
			if (NO_CACHE_STATIC_RESOURCE_Set == null) {
				NO_CACHE_STATIC_RESOURCE_Set = new HashSet<String>();
			}
			//统一为以/开头的路径
			if(resource.startsWith("/")){
				// Paths are normalized to start with a slash, e.g. "index.html" is stored as
				// "/index.html".
				NO_CACHE_STATIC_RESOURCE_Set.add(resource);
			}else{
				NO_CACHE_STATIC_RESOURCE_Set.add("/"+resource);
			}
		}
	}

	
	/**
	 * Null when staticResourceType is blank.
	 */
	public static Set<String> getStaticResourceType() {
		return STATIC_RESOURCE_TYPE_Set;
	}
	
	public static Set<String> getNoCacheStaticResource() {
		return NO_CACHE_STATIC_RESOURCE_Set;
	}
	
	/**
	 * Raw value from the merged map; null when the key is absent.
	 */
	public static String get(String code) {
		return paramValueMap.get(code);
	}
	
	public static String getFilePath() {
		return paramValueMap.get(FILE_PATH);
	}
	
	public static String getFileUrl() {
		return paramValueMap.get(FILE_URL);
	}
	
	/**
	 * Integer.valueOf throws NumberFormatException when filePort is missing or not numeric; there
	 * is no default, unlike getHttpSSLPort.
	 */
	public static int getFilePort() {
		return Integer.valueOf(paramValueMap.get(FILE_PORT));
	}
	
	//获取忽略的http请求url
	public static String getHttpIngore() {
		return paramValueMap.get(HTTP_INGORE);
	}
	
	//获取Http返回的table是否加密
	public static String getHttpTableEncryption () {
		return paramValueMap.get(HTTP_TABLE_ENCRYPTION);
	}
	
	//获取Http table请求跳转的地址
	public static String getHttpTransmitPath () {
		return paramValueMap.get(HTTP_TRANSMIT_PATH);
	}
	
	/**
	 * -1 until initParam runs.
	 */
	public static int getHttpPort() {
		return HTTP_PORT;
	}
	
	public static String getHttpIp() {
		return HTTP_IP;
	}
	
	/**
	 * Parsed on each call, defaulting to 6669.
	 */
	public static int getHttpSSLPort() {
		return StringUtils.toInt(paramValueMap.get(HTTPS_PORT), 6669);
	}
	
	public static boolean isHttpStart() {
		return StringUtils.isTrue(paramValueMap.get(IS_HTTP_START));
	}
	
	public static boolean isHttpSSLStart() {
		return StringUtils.isTrue(paramValueMap.get(IS_HTTPS_START));
	}
	
	//是否开启文件服务
	public static boolean isFileStart() {
		return StringUtils.isTrue(paramValueMap.get(IS_FILE_START));
	}
	
	//获取servlet列表
	public static String getHttpServlets() {
		return paramValueMap.get(HTTP_SERVLETS);
	}
	
	public static String getSessionTime() {
		return paramValueMap.get(HTTP_SESSION_TIME);
	}
	
	/**
	 * A blank value gives "random"; other values are returned untrimmed.
	 */
	public static String getHttpRouteType() {
		String type = paramValueMap.get(HTTP_ROUTE_TYPE);
		//默认为随机路由规则
		if(type == null || "".equals(type.trim())){
			return "random";
		}
		return type;
	}
	
	public static String getSSLKeyPath() {
		String path = paramValueMap.get(SSL_KEY_PATH);
		//默认路径
		if(path == null || "".equals(path.trim())){
			// Relative default used when sslKeyPath is blank.
			return "/src/local.jks";
		}
		return path;
	}
	
	public static String getSSLKey() {
		return paramValueMap.get(SSL_KEY);
	}
	
	public static String getServletAllowOrigin() {
		String origin = paramValueMap.get(HTTP_SERVLET_ALLOW_ORIGIN);
		//设置默认
		if(origin == null || "".equals(origin.trim())){
			// A blank value allows any origin.
			return "*";
		}
		return origin;
	}
	
	public static int getCallCorePoolSize() {
		return CALL_COREPOOLSIZE;
	}
	
	/**
	 * Defaults to the core size plus 50.
	 */
	public static int getCallMaxPoolSize() {
		return CALL_MAXPOOLSIZE;
	}
	
	/**
	 * Null until initParam has run.
	 */
	public static HttpTableQueryServiceConvertor getHttpTableQueryServiceConvertor() {
		return HTTP_TABLE_QUERY_SERVICE_CONVERTOR_Obj;
	}

}
