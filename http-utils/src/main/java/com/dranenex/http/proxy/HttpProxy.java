/*
 * Builds JDK dynamic proxies for an interface that turn each interface method call into
 * CallProxy.callHttp. The URL is httpAddr, the service name and "/" plus the method name, with
 * nothing inserted between the address and the service name. Calls to methods declared by Object
 * are answered by the handler itself and are never sent.
 */
package com.dranenex.http.proxy;

import com.dranenex.http.utils.HttpclientUtils;
import com.dranenex.rpc.call.client.CallProxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * http服务的客户端代理：每次调用把参数序列化后POST到 httpAddr + 服务名 + "/" + 方法名
 */
public class HttpProxy {

	/**
	 * httpAddr为null时使用HttpclientUtils配置的地址，服务名由接口名得出
	 */
	public static <T> T getInstance(String httpAddr, Class<T> cls, String enCoderName) {
		return getInstance(httpAddr == null ? HttpclientUtils.getHttpAddr() : httpAddr, null, cls, enCoderName);
	}

	/**
	 * serviceName为null时取接口的简单名称，去掉大写字母前的I并首字母小写，如ITranAuthManager为tranAuthManager
	 */
	public static <T> T getInstance(final String httpAddr, String serviceName, Class<T> cls, String enCoderName) {
		final String service = serviceName != null ? serviceName : getServiceName(cls);
		Object proxy = Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[] { cls }, new InvocationHandler() {
			@Override
			public Object invoke(Object self, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					// Invokes the method on the handler rather than the proxy, so toString,
					// hashCode and equals are those of the handler.
					return method.invoke(this, args);
				}
				// A method with no parameters gets a null args array from the proxy, and it is
				// sent as an empty array.
				return CallProxy.callHttp(httpAddr + service + "/" + method.getName(), args == null ? new Object[0] : args);
			}
		});
		return cls.cast(proxy);
	}

	private static String getServiceName(Class<?> cls) {
		String name = cls.getSimpleName();
		if (name.length() > 1 && name.charAt(0) == 'I' && Character.isUpperCase(name.charAt(1))) {
			name = name.substring(1);
		}
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}
}
