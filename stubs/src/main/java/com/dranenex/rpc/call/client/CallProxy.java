// Stand-in for the framework's call dispatcher. It finds the registered service (on this node,
// else on the peer that hosts it), the public method by name and argument count (or, for values
// given by name, by parameter names), converts the values to the parameter types and answers
// a Response. A call to another node is an HTTP POST of the serialized arguments to its
// /myqdpServerHttp/{service}/{method}.
package com.dranenex.rpc.call.client;

import com.dranenex.json.utils.JsonUtil;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.meta.ClassMeta;
import com.dranenex.rpc.cluster.ClusterManager;
import com.dranenex.rpc.core.SystemCodeManager;
import com.dranenex.rpc.http.support.HRequest;
import com.dranenex.rpc.node.Node;
import com.dranenex.rpc.node.ServerInfo;
import com.dranenex.serialize.common.Objects;
import com.dranenex.serialize.utils.SerializationUtil;

import com.fasterxml.jackson.databind.JavaType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class CallProxy {

	private static final String SERVICE_NOT_FOUND = "90002";

	private static final String CALL_ERROR = "90003";

	public static Response call(Request request) {
		try {
			return new Response(Response.SUCCESS, null, invoke(request));
		} catch (CustomException e) {
			return new Response(e.getKey(), e.getMessage());
		} catch (Throwable e) {
			return new Response(CALL_ERROR, String.valueOf(e));
		}
	}

	private static Object invoke(Request request) throws Throwable {
		String serviceName = request.getServiceName();
		String methodName = request.getMethodName();
		ClassMeta meta = Node.getServerInfo().getServiceInfoMap().get(serviceName);
		ServerInfo host = null;
		if (meta == null) {
			for (ServerInfo server : ClusterManager.getServerInfos().values()) {
				Map<String, ClassMeta> metas = server.getServiceInfoMap();
				if (metas != null && metas.containsKey(serviceName)) {
					host = server;
					meta = metas.get(serviceName);
					break;
				}
			}
			if (meta == null) {
				throw new CustomException(SERVICE_NOT_FOUND, "服务[" + serviceName + "]不存在");
			}
		}
		boolean typed = request.getValueObjs() != null;
		Object[] values = typed ? request.getValueObjs()
				: request.getValueJson() != null ? JsonUtil.jsonString2Object(request.getValueJson(), Object[].class)
				: null;
		if (host != null && values != null) {
			return callRemote(host, serviceName, methodName, values);
		}
		Map<String, String> valueMap = request instanceof HRequest ? ((HRequest) request).getValueMap() : null;
		Method method = findMethod(Class.forName(meta.getClassName()), methodName, values, valueMap);
		if (method == null) {
			throw new CustomException(SERVICE_NOT_FOUND, "服务[" + serviceName + "]没有方法[" + methodName + "]");
		}
		Object[] args = new Object[method.getParameterCount()];
		Parameter[] parameters = method.getParameters();
		for (int i = 0; i < args.length; i++) {
			Object value = values != null ? values[i] : valueMap == null ? null : valueMap.get(parameters[i].getName());
			args[i] = convert(value, parameters[i].getParameterizedType(), typed);
		}
		if (host != null) {
			return callRemote(host, serviceName, methodName, args);
		}
		try {
			return method.invoke(meta.getInstance(), args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * With values: the first public method of that name and argument count. With values by name:
	 * the first of that name whose parameter names are all given, else the first of that name.
	 */
	private static Method findMethod(Class<?> cls, String methodName, Object[] values, Map<String, String> valueMap) {
		Method byName = null;
		for (Method method : cls.getMethods()) {
			if (!method.getName().equals(methodName) || method.getDeclaringClass() == Object.class) {
				continue;
			}
			if (values != null) {
				if (method.getParameterCount() == values.length) {
					return method;
				}
				continue;
			}
			if (byName == null) {
				byName = method;
			}
			boolean allGiven = true;
			for (Parameter parameter : method.getParameters()) {
				allGiven &= valueMap != null && valueMap.containsKey(parameter.getName());
			}
			if (allGiven) {
				return method;
			}
		}
		return byName;
	}

	private static Object convert(Object value, Type type, boolean typed) throws IOException {
		JavaType javaType = JsonUtil.MAPPER.constructType(type);
		Class<?> raw = javaType.getRawClass();
		if (value == null) {
			return raw.isPrimitive() ? JsonUtil.MAPPER.convertValue(raw == boolean.class ? false : 0, raw) : null;
		}
		if (typed && (raw.isPrimitive() || raw.isInstance(value))) {
			return value;
		}
		if (value instanceof String && raw != String.class && raw != Object.class) {
			return JsonUtil.MAPPER.readValue((String) value, javaType);
		}
		return JsonUtil.MAPPER.convertValue(value, javaType);
	}

	public static Object callRemote(ServerInfo server, String serviceName, String methodName, Object... args)
			throws CustomException {
		return callHttp("http://" + server.getAddress() + "/myqdpServerHttp/" + serviceName + "/" + methodName, args);
	}

	/**
	 * POSTs the serialized arguments to the URL and answers the result of the serialized Response
	 * that comes back; a status other than success is thrown as a CustomException.
	 */
	public static Object callHttp(String url, Object[] args) throws CustomException {
		com.dranenex.serialize.common.Response response;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(SerializationUtil.serialize(new Objects(args)));
			}
			int code = connection.getResponseCode();
			byte[] body = readAll(code < 400 ? connection.getInputStream() : connection.getErrorStream());
			if (code >= 400) {
				throw new CustomException(CALL_ERROR, "[" + url + "] HTTP " + code + " " + new String(body, "UTF-8"));
			}
			response = SerializationUtil.deserialize(body, com.dranenex.serialize.common.Response.class);
		} catch (IOException e) {
			throw new CustomException(SystemCodeManager.CailSendFail.getKey(),
					SystemCodeManager.CailSendFail.getMessage() + " [" + url + "] " + e);
		}
		if (!Response.SUCCESS.equals(response.getStatus())) {
			throw new CustomException(response.getStatus(), response.getError());
		}
		return response.getResult();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream input = in) {
				byte[] buffer = new byte[8192];
				for (int n; (n = input.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			}
		}
		return out.toByteArray();
	}
}
