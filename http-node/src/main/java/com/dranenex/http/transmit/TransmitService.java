/*
 * handlerRequest takes the code after TRANSMIT_ID in the path, removes the user key from a copy of
 * the parameters and checks the user's right to that code through TranAuthManager; when a user URL
 * entry exists it also checks the local call limit. The target is the configured transmit path
 * plus the code, unless the user entry holds its own URL. forward sends the remaining parameters
 * there with HttpURLConnection, as a query string for GET or a form body for POST, copies status,
 * content type and body into the Netty response, and reports the start and end of each call to
 * TranAuthManager. Validation and I/O failures both become JSON Response bodies with status 200.
 */
package com.dranenex.http.transmit;

import com.dranenex.http.common.HTTPParam;
import com.dranenex.http.common.HttpResultCode;
import com.dranenex.http.core.NettyRequest;
import com.dranenex.http.service.HttpService;
import com.dranenex.http.transmit.common.TranAuthValidateResult;
import com.dranenex.http.transmit.common.TransConstants;
import com.dranenex.http.utils.HttpUtils;
import com.dranenex.json.utils.JsonUtil;
import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.call.client.Response;

import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 第三方接口转发服务 /url/data/{code}：校验用户权限及调用次数后，把其余参数转发到授权的地址
 */
public class TransmitService extends HttpService {

	@Override
	public FullHttpResponse handlerRequest(NettyRequest httpRequest) {
		String path = new QueryStringDecoder(httpRequest.getRequestUrl()).path();
		// Everything after the first TRANSMIT_ID is the code; if TRANSMIT_ID were "/data/", the
		// path /url/data/abc would give abc.
		String code = path.substring(path.indexOf(TRANSMIT_ID) + TRANSMIT_ID.length());
		// A copy, so removing the user key leaves the request's own map unchanged.
		Map<String, String> params = new HashMap<String, String>(httpRequest.getParameters());
		String userKey = params.remove(TransConstants.USER_KEY_PARAM_NAME);
		try {
			TranAuthValidateResult result = TranAuthManager.validateUserUrl(userKey, code);
			String url = HTTPParam.getHttpTransmitPath() + code;
			// With no result or no user URL entry, the local limit check is skipped and the
			// default target is used.
			if (result != null && result.userUrl != null) {
				TranLocalLimitCallManager.validateUserUrl(result.user, result.userUrl);
				if (!StringUtils.isStrNull(result.userUrl.url)) {
					url = result.userUrl.url;
				}
			}
			return forward(httpRequest.getFullHttpRequest().method(), url, code, params);
		} catch (CustomException e) {
			Print.error(HTTP_TRANSMIT + " " + path + " " + e.getMessage());
			// The error key and message go back as JSON with status 200.
			return jsonResponse(new Response(e.getKey(), e.getMessage()));
		}
	}

	private FullHttpResponse forward(HttpMethod method, String url, String code, Map<String, String> params) {
		// The start time and exception flag feed the after-call report in finally, which runs on
		// success and failure alike.
		long start = System.currentTimeMillis();
		boolean exception = false;
		TranAuthManager.setMonitorUrlCallBefore(TransConstants.TRAN_SERVICE_NAME, TransConstants.TRAN_METHOD_NAME, code);
		try {
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Keys and values are URL-encoded in UTF-8 and joined with &, e.g. a=1 and b=x y
				// give a=1&b=x+y, in HashMap iteration order.
				query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			boolean post = HttpMethod.POST.equals(method);
			String target = post || query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
			Print.info(HTTP_TRANSMIT + " 转发到 " + target);
			HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
			// 5 seconds to connect and 30 to read; a timeout raises IOException and ends in the
			// error JSON.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod(post ? "POST" : "GET");
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(query.toString().getBytes(CharsetUtil.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			// HttpURLConnection throws from getInputStream for status 400 and above, so the error
			// stream is read for those.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			// The upstream status code is kept on the Netty response.
			FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status));
			if (connection.getContentType() != null) {
				response.headers().set(HttpHeaderNames.CONTENT_TYPE, connection.getContentType());
			}
			setContent(response, HttpUtils.readAll(in));
			return response;
		} catch (IOException e) {
			exception = true;
			Print.error(HTTP_TRANSMIT + " 转发失败 " + url + " " + e);
			return jsonResponse(new Response(HttpResultCode.HTTP_HANDLER_ERROR.getKey(), e.toString()));
		} finally {
			// exception is true only after an IOException; the last argument is always false here.
			TranAuthManager.setMonitorTableCallAfter(TransConstants.TRAN_SERVICE_NAME, TransConstants.TRAN_METHOD_NAME,
					code, System.currentTimeMillis() - start, exception, false);
		}
	}

	private FullHttpResponse jsonResponse(Response response) {
		FullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		httpResponse.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
		setContent(httpResponse, JsonUtil.objecte2JsonString(response).getBytes(CharsetUtil.UTF_8));
		return httpResponse;
	}
}
